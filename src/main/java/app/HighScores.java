/*
 * Shows and stores the best times for three worlds of seven levels each, held as a single record
 * in the "Scores" storage. Each stored record has one int header, then 21 long times, then 21
 * names, read back as four bytes each. release reads the record and builds the scrolling menu that
 * update and paint then drive, so release must run before the other two. saveScore rewrites the
 * record with one slot replaced, and resetScores rewrites it from the game's default times.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import template.RecordStorage;

class HighScores implements Screen {
	MainCanvas game;
	MenuList menu;

	final String storeName = "Scores";
	String items[];

	public static int version = 1;
	RecordStorage store;

	HighScores(MainCanvas game1) {
		try{
			game = game1;
			// If opening the store throws, store stays null, and the later reads and writes fail
			// inside their own catch blocks.
			store = new RecordStorage(storeName);
		}
		catch(Exception ex){System.out.println("error in high score const");}
	}

	public void update() {
		if (game.isKeyDown(game.keyDown)) {
			menu.moveUp();
			game.keyStates[game.keyDown] = false;
		} else if (game.isKeyDown(game.keyUp)) {
			menu.moveDown();
			game.keyStates[game.keyUp] = false;
		} else if (game.isKeyDown(game.keyFire)) {
			game.state = 2;
			game.mainMenu.reset();
			game.retryMode = false;
			game.keyStates[game.keyFire] = false;
		} else if (game.isKeyDown(game.keyBack)) {
			game.state = 5;
			game.keyStates[game.keyBack] = false;
		}
	}

	/**
	 * Builds the menu from the stored record. If reading fails, it is reported and the menu is
	 * built from the default values.
	 */
	public void release() {  
		// Defaults of 99 and "XXXX" fill any slot the stored record doesn't reach.
		long scores[] = new long[21];
		String names[] = new String[21];
		for(int i=0; i<21; i++) {
			scores[i] = 99;
			names[i] = "XXXX";
		}

		try {
			items = new String[7];
			ByteArrayInputStream bais = new ByteArrayInputStream(store.read());
			DataInputStream dis = new DataInputStream(bais);
			// The inner catch lets a short or failed read still build the menu: slots read before
			// the failure keep their stored values and the rest keep the defaults.
			try {

			version = dis.readInt();

			// make sure there are 21 values !
			for(int i=0; i<21; i++)
			{
				scores[i] = dis.readLong();
			}

			byte[] namebuffer = new byte[4];
			for(int i=0; i<21; i++)
			{
				dis.read(namebuffer,0,4);
				names[i] = new String(namebuffer);
			}
			} catch (Exception ex) {
				System.out.println("MainGame::getscores 1:- " + ex.toString());
				game.statusText=" 1 Reset HS " + ex.toString();
			}

			// each world owns a block of 7 entries
			int offset;
			// The selected world picks its block of the 21 slots: world 0 uses 0 to 6, world 1
			// uses 7 to 13, and world 2 or higher uses 14 to 20.
			if(MainCanvas.selectedWorld > 1)
				offset = 14;
			else if(MainCanvas.selectedWorld == 1)
				offset = 7;
			else
				offset = 0;

			float totalSecs = 0;
			float actualSecs;
			for(int i=0; i<7; i++) {
				// Times are kept in hundredths of a second, so 12345 gives 123.45 seconds; the
				// modulo keeps only the low five digits.
				totalSecs = (scores[i+offset] % 100000.0f);
				actualSecs = totalSecs/100.0f;
				// Each item joins the row index, name and seconds with no separator, so a default
				// slot shows as "0XXXX0.99".
				items[i] = i + names[i+offset] + actualSecs;
			}

			menu = new MenuList(items, game.insideImage, FileStore.getString(89),
					FileStore.getString(24), 20, 7, 5,"/arrowUp.png","/arrowDn.png",true,7,14);
			menu.title = FileStore.getString(6) + "  " + FileStore.getString(51) + "   " + FileStore.getString(91);
			menu.numbered = true;
			menu.corner =game.textFieldImage;
			menu.scrollBar = game.greenBall;
			menu.scrollKnob = game.greenLight;
			menu.scrollArrow = game.redLight;
			// Nulling the locals lets the buffers be reclaimed before the menu is used.
			bais = null;
			dis = null;
			names = null;
			scores = null;
		}
		catch (Exception ex) {
			System.out.println("MainGame::getscores 1:- " + ex.toString());
			game.statusText=" 1 Reset HS " + ex.toString();
		}
	}

	public void paint(Graphics g) {
		menu.paintScroller(g);
	}

	public void saveScore(String username, long time, int level) {
		long scores[] = new long[21];
		String names[] = new String[21];
		for(int i=0; i<21; i++) {
			scores[i] = 99;
			names[i] = "XXXX";
		}

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(store.read());
			DataInputStream dis = new DataInputStream(bais);

			// The header read here is written back unchanged below.
			version = dis.readInt();

			// make sure there are 21 values !
			for(int i=0; i<21; i++)
				scores[i] = dis.readLong();
			byte[] namebuffer = new byte[4];
			for(int i=0; i<21; i++) {
				dis.read(namebuffer,0,4);
				names[i] = new String(namebuffer);
			}
		} catch (Exception ex) { System.out.println("MainGame::getscores 2:- " + ex.toString()); game.statusText=" 3 Sort HS " + ex.toString();}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(version);

			for(int i=0; i<21; i++) {
				// Level numbers count from 1, so level 1 replaces slot 0; a level outside 1 to 21
				// rewrites every slot unchanged.
				if(i == (level-1))
					dos.writeLong(time);
				else
					dos.writeLong(scores[i]);
			}

			for(int i=0; i<21; i++) {
				if(i == (level-1)) {
					// All the name's bytes are written, while release reads names back as fixed
					// four-byte blocks.
					byte[] b = username.getBytes();
					dos.write(b,0,b.length);
				} else {
					byte[] b = names[i].getBytes();
					dos.write(b,0,b.length);
				}
			}

			byte[] tempScores = baos.toByteArray();
			store.write(tempScores);
			names = null;
			scores = null;
			baos = null;
			dos = null;
			tempScores = null;
		} catch (Exception ex) { System.out.println("ERROR WHILE SAVING ::Savedata:- " + ex.toString()); game.statusText=" 4 Sort HS " + ex.toString();}
	}
	public void resetScores() {
		String names[] = new String[21];
		for(int i=0; i<21; i++) {
			names[i] = "XXXX";
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			int diff = 1000;
			if(game.mediumMode)
				diff = 2000;
			int snd = 100;
			if(game.soundOn)
				snd = 100;
			else
				snd = 200;

			// The header packs difficulty, sound and saved level: medium mode, sound off and saved
			// level 3 give 2000 + 200 + 3 = 2203.
			dos.writeInt(diff+snd+game.savedLevel);

			// make sure there are 21 values !
			for(int i=0; i<21; i++)
				dos.writeLong(game.defaultScores[i]);
			for(int i=0; i<21; i++) {
				byte[] b = names[i].getBytes();
				dos.write(b,0,b.length);
			}

			byte[] tempScores = baos.toByteArray();
			store.write(tempScores);
			names = null;

			baos = null;
			dos = null;
			tempScores = null;
		} catch (Exception ex) { System.out.println("ERROR WHILE SAVING ::Savedata:- " + ex.toString()); game.statusText=" 5 resetHighscore() " + ex.toString();}
	}

}
