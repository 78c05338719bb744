/*
 * Caches text lines per page, loaded from FontRenderer by consecutive text number, and paints one
 * chosen line through a ScrollMenu that is rebuilt only when the panel is inactive or a rebuild is
 * flagged; loadLines must fill a page before paintList reads it.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListPanel{

	static final class Page{	
		String[] lines;
	}

	Page[] pages;
	ScrollMenu list;
	Canvas canvas;
	boolean active;  
	boolean needsBuild;

	ListPanel(Canvas c){
		canvas=c;
		// Seven slots, so pageNumber must be 0 to 6.
		pages=new Page[7];
		needsBuild=true; //initially true
	}

	public final void loadLines(int pageNumber, int firstText, int howMany){
		pages[pageNumber]=new Page();
		pages[pageNumber].lines=new String[howMany];
		// Entry i holds text firstText+i, e.g. firstText 10, howMany 3 loads texts 10, 11, 12.
		for(int i=0; i<howMany; i++)
			pages[pageNumber].lines[i]=FontRenderer.getString(firstText+i);
	}

	public final void paintList(int pageNumber, int charLength, int noOfRows, int x, int y, Graphics g){
		String[] mystr =new String[1];
		mystr[0]=pages[pageNumber].lines[charLength];

		if(active==false || needsBuild==true ){

			list=new ScrollMenu(mystr, 
					null, //selector image
					null, //notificationer text
					null, //notificationer text2 
					x+5, 3, //x, y
					y, //visible rows
					"/arrowUp.png",//arrows
					"/arrowDn.png",
					true, //clipped menu
					3, noOfRows //w, h for each row
					);

			list.fixedSpacing=true;
			
			// While active is true, later paints reuse this menu, so a different line shows only
			// after needsBuild is set again.
			needsBuild=false; 
		}

		if(list!=null)
			list.paintList(g);
			
		canvas.repaint();
	}
}
