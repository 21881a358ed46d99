/*
 * A Canvas that hands painting to Game and turns key presses into changes to Game's shared state:
 * pendingKey, pages, pageIndex and isfav. FIRE, or star when not in the favorites menu, follows
 * the selected link. UP and DOWN go to handleKey, while LEFT and RIGHT jump to the top or bottom
 * of the page. In the favorites menu, pound removes the selected entry and star appends the
 * current page. Outside that menu, pound switches between two pages. Digit keys follow a link by
 * its number, and keyReleased clears pendingKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class  GameScreen extends Canvas {

	Game game = null;
 
	public GameScreen(Game g) {
		super();
		game = g;
	}
 
	protected void paint(Graphics g) {
		game.paint(g);
	}
 
	protected void keyPressed(int keyCode) {
		try {
			// pendingKey is stored before any branch runs, so that handleKey can read it.
			game.pendingKey = getGameAction(keyCode);
			// In the favorites menu star skips this branch and reaches the add-item branch below.
			if (((game.pendingKey == Canvas.FIRE) || ((keyCode == Canvas.KEY_STAR)&&(!game.isfav))) && (game.pages[game.pageIndex].linkUrls.length > 0)) {
				//переходим по выбранному пункту
				game.navigate(game.pages[game.pageIndex].linkUrls[game.pages[game.pageIndex].selectedLink]);
	 
			} else if ((game.pendingKey == Canvas.DOWN)||(game.pendingKey == Canvas.UP)) {
				// UP and DOWN move the link selection and scroll the page.
				game.handleKey();
			} else if (game.pendingKey == Canvas.RIGHT) {
				// Advances firstLine until the line start two places ahead is zero; lineStarts holds
				// only 100 entries.
				while (game.pages[game.pageIndex].lineStarts[game.pages[game.pageIndex].firstLine+2]!=0) {
					game.pages[game.pageIndex].firstLine++;
				}
				// RIGHT also selects the last link on the page.
				game.pages[game.pageIndex].selectedLink=game.pages[game.pageIndex].linkStart.length-1;
				repaint();
			} else if (game.pendingKey == Canvas.LEFT) {
				game.pages[game.pageIndex].firstLine = 0;
				game.pages[game.pageIndex].selectedLink=0;
				repaint();
			} else if (keyCode == Canvas.KEY_POUND ) {
				//в меню - удаляем выбранный пункт, иначе - переключаемся между #main и #m123d
				if (game.isfav) {
					if ((game.pages[0].linkUrls.length>0))
					{
						// Builds arrays one shorter than before, leaving out the selected entry.
						// For example, with three links and link 1 selected, entry 0 is copied as
						// is and entry 2 moves to index 1. Its start moves back by the removed
						// length plus one for the newline that came before the removed text.
						String[]  urls = new String[(game.pages[0].linkUrls.length)-1];
						int[]  starts = new int[urls.length];
						int[]  lengths = new int[urls.length];
						for(int q=0;q<game.pages[0].selectedLink;q++) {
							urls[q]=new String(game.pages[0].linkUrls[q]);
							starts[q]=game.pages[0].linkStart[q];
							lengths[q]=game.pages[0].linkLength[q];
						}
						for(int q=game.pages[0].selectedLink+1;q<game.pages[0].linkUrls.length;q++) {
							if (q>0) {
								urls[q-1]=new String(game.pages[0].linkUrls[q]);
								starts[q-1]=game.pages[0].linkStart[q]-game.pages[0].linkLength[game.pages[0].selectedLink]-1;
								lengths[q-1]=game.pages[0].linkLength[q];
							}
						}
						// The cut begins one character before linkStart, so the newline in front
						// of the entry is removed along with the entry.
						game.pages[0].text = game.pages[0].text.substring(0, game.pages[0].linkStart[game.pages[0].selectedLink]-1)+game.pages[0].text.substring(game.pages[0].linkStart[game.pages[0].selectedLink]+game.pages[0].linkLength[game.pages[0].selectedLink]);
						game.pages[0].linkUrls=urls; 
						game.pages[0].linkStart=starts; 
						game.pages[0].linkLength=lengths;
						game.saveFavorites();
					} 
				} else {
					if (game.pages[game.pageIndex].title.equals("m123d"))
								game.navigate("#main");
							else
								game.navigate("#m123d");
					}
			} else if (keyCode == Canvas.KEY_STAR ) {
				//в меню добавляем новый пункт в конец
				if (game.isfav) {
					String[]  urls = new String[(game.pages[0].linkUrls.length)+1];
					int[]  starts = new int[(game.pages[0].linkUrls.length)+1];
					int[]  lengths = new int[(game.pages[0].linkUrls.length)+1];
					for(int q=0;q<game.pages[0].linkUrls.length;q++) urls[q]=new String(game.pages[0].linkUrls[q]);		
					for(int q=0;q<game.pages[0].linkUrls.length;q++) starts[q]=game.pages[0].linkStart[q];		
					for(int q=0;q<game.pages[0].linkUrls.length;q++) lengths[q]=game.pages[0].linkLength[q];		
					urls[urls.length-1]=new String(game.curpage);
					// The new item starts after the newline that is appended before it.
					starts[urls.length-1]=game.pages[0].text.length()+1;
					lengths[urls.length-1]=game.favText.length();
					game.pages[0].text+="\n"+game.favText;
					game.pages[0].linkUrls=urls; 
					game.pages[0].linkStart=starts; 
					game.pages[0].linkLength=lengths;
					game.saveFavorites();
				}
			} else {
				int k=0;
				// Key names that are not numbers throw and are ignored here. Key 0 becomes 10, so
				// keys 1 to 9 and then 0 select links 1 to 10.
				try { k=Integer.parseInt(getKeyName(keyCode)); 
					if (k==0) k=10;
					if (game.isfav) {
						if (k-1<game.pages[0].linkUrls.length) {
							game.navigate(game.pages[0].linkUrls[k-1]);
						}
					}else
						if (game.pages!=null) {
							if (k-1<game.pages[game.pageIndex].linkUrls.length) {
								game.navigate(game.pages[game.pageIndex].linkUrls[k-1]);
		
							}
						}
				} catch  (Exception e) {
		
				}
			}
	 
		} catch (Exception e) { System.out.println("err: pressed");
		}
	}
	 
	protected void keyReleased(int keyCode) {
		// Clearing pendingKey on release means a key is only reported while it is held.
		game.pendingKey = 0;
	}
}
