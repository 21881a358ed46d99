public class Page {
	String title = "";
	String location = "";
	String text = "";
	String[] items;
	int[] starts;
	int[] lengths;
	int[] flags;
	int selected = 0;
	int cursor = 0;
	public Page(){
		// Fixed at 100 entries; the RIGHT key scans flags past cursor.
		flags = new int[100];
	}
}
