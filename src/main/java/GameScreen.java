import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class  GameScreen extends Canvas {

	Game game = null;
 
	public GameScreen(Game g) {
		super();
		game = g;
	}
 
	protected void paint(Graphics g) {
		game.draw(g);
	}
 
	protected void keyPressed(int keyCode) {
		try {
			game.action = getGameAction(keyCode);
			// In the menu STAR adds an item instead, so it opens the selection only outside the
			// menu.
			if (((game.action == Canvas.FIRE) || ((keyCode == Canvas.KEY_STAR)&&(!game.inMenu))) && (game.pages[game.current].items.length > 0)) {
				//переходим по выбранному пункту
				game.open(game.pages[game.current].items[game.pages[game.current].selected]);
	 
			} else if ((game.action == Canvas.DOWN)||(game.action == Canvas.UP)) {
				// Both UP and DOWN go back; neither moves the selection.
				game.back();
			} else if (game.action == Canvas.RIGHT) {
				// Advances cursor until the flag two places ahead is zero; flags holds only 100
				// entries.
				while (game.pages[game.current].flags[game.pages[game.current].cursor+2]!=0) {
					game.pages[game.current].cursor++;
				}
				game.pages[game.current].selected=game.pages[game.current].starts.length-1;
				repaint();
			} else if (game.action == Canvas.LEFT) {
				game.pages[game.current].cursor = 0;
				game.pages[game.current].selected=0;
				repaint();
			} else if (keyCode == Canvas.KEY_POUND ) {
				//в меню - удаляем выбранный пункт, иначе - переключаемся между #main и #m123d
				if (game.inMenu) {
					if ((game.pages[0].items.length>0))
					{
						String[]  s5 = new String[(game.pages[0].items.length)-1];
						int[]  s3 = new int[s5.length];
						int[]  s4 = new int[s5.length];
						for(int q=0;q<game.pages[0].selected-1;q++) {
							s5[q]=new String(game.pages[0].items[q]);
							s3[q]=game.pages[0].starts[q];
							s4[q]=game.pages[0].lengths[q];
						}
						for(int q=game.pages[0].selected;q<game.pages[0].items.length;q++) {
							if (q>0) {
								s5[q-1]=new String(game.pages[0].items[q]);
								// Later starts shift left by the removed item's length plus one
								// for its newline.
								s3[q-1]=game.pages[0].starts[q]-game.pages[0].lengths[game.pages[0].selected]-1;
								s4[q-1]=game.pages[0].lengths[q];
							}
						}
						// Cuts from one character before the item's start, also dropping the
						// newline before it.
						game.pages[0].text = game.pages[0].text.substring(0, game.pages[0].starts[game.pages[0].selected]-1)+game.pages[0].text.substring(game.pages[0].starts[game.pages[0].selected]+game.pages[0].lengths[game.pages[0].selected]);
						game.pages[0].items=s5; 
						game.pages[0].starts=s3; 
						game.pages[0].lengths=s4;
						game.refreshPages();
					} 
				} else {
					if (game.pages[game.current].location.equals("m123d"))
								game.open("#main");
							else
								game.open("#m123d");
					}
			} else if (keyCode == Canvas.KEY_STAR ) {
				//в меню добавляем новый пункт в конец
				if (game.inMenu) {
					String[]  s5 = new String[(game.pages[0].items.length)+1];
					int[]  s3 = new int[(game.pages[0].items.length)+1];
					int[]  s4 = new int[(game.pages[0].items.length)+1];
					for(int q=0;q<game.pages[0].items.length;q++) s5[q]=new String(game.pages[0].items[q]);		
					for(int q=0;q<game.pages[0].items.length;q++) s3[q]=game.pages[0].starts[q];		
					for(int q=0;q<game.pages[0].items.length;q++) s4[q]=game.pages[0].lengths[q];		
					s5[s5.length-1]=new String(game.newItem);
					// The new item's start is the old text length, taken before the newline is
					// appended.
					s3[s5.length-1]=game.pages[0].text.length();
					s4[s5.length-1]=game.newLine.length();
					game.pages[0].text+="\n"+game.newLine;
					game.pages[0].items=s5; 
					game.pages[0].starts=s3; 
					game.pages[0].lengths=s4;
					game.refreshPages();
				}
			} else {
				int k=0;
				// Non-digit key names make parseInt throw, and the inner catch ignores them.
				try { k=Integer.parseInt(getKeyName(keyCode)); 
					// Key 0 selects the tenth entry.
					if (k==0) k=10;
					if (game.inMenu) {
						if (k-1<game.menuItems.length) {
							game.open(game.menuItems[k-1]);
						}
					}else
						if (game.pages!=null) {
							if (k-1<game.pages[game.current].items.length) {
								game.open(game.pages[game.current].items[k-1]);
		
							}
						}
				} catch  (Exception e) {
		
				}
			}
	 
		} catch (Exception e) { System.out.println("err: pressed");
		}
	}
	 
	protected void keyReleased(int keyCode) {
		// Clears the action so the game sees no key held.
		game.action = 0;
	}
}
