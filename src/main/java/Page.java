public class Page {
	String title = "";
	String location = "";
	String text = "";
	String[] linkUrls;
	int[] linkStart;
	int[] linkLength;
	int[] lineStarts;
	int selectedLink = 0;
	int firstLine = 0;
	public Page(){
		// Fixed at 100 entries; the RIGHT key scans lineStarts past firstLine.
		lineStarts = new int[100];
	}
}
