/*
 * Shows a paged list of seven levels for the current world and turns a fire press into either a
 * new CrateSimulator scene or the locked-level state. initLevels must run before update or paint,
 * because both use the menu it builds. update reads key flags from MainCanvas and sets game.state.
 * paint draws the medal for the selected level from its entry in times.
 */
package app;

import javax.microedition.lcdui.Graphics;

public class LevelMenu implements Screen {
    MainCanvas game;
    MenuList menu;
    String[] labels;
    boolean initialized = false;
    /**
     * Best times for all 21 levels, three worlds of seven; a level's slot is the world offset 0, 7
     * or 14 plus its row.
     */
    public long[] times;
    public int selected = 0;
    
    public LevelMenu(MainCanvas game) {
        this.game=game;
        times = new long[21];
    }
    
    /**
     * Releases any menu left by an earlier call, then loads the seven labels from strings offset
     * to offset+6. A failure is only logged, and initialized is still set.
     */
    public void initLevels(int offset) {
        if(initialized) {
            this.menu.release();
            this.menu = null;
        }
        try {
            labels = new String[7]; 
            for(int i = 0; i < 7; i++)
                labels[i] = FileStore.translate(FileStore.getString(i + offset));

            menu = new MenuList(labels, game.insideImage, FileStore.getString(23), FileStore.getString(24), 
                        40, 4, 6, "/arrowUp.png", "/arrowDn.png", false, 
                        4, 15);            
            menu.corner = game.textFieldImage;
            menu.scrollBar = game.greenBall;
            menu.scrollKnob = game.greenLight;
            menu.scrollArrow = game.redLight;

        } catch (Exception ex) {
            System.out.println("Level menu init exception" + ex.toString());
        }
        initialized = true;
    }
    
    public void update() {
        short index = (short) menu.getCursor();
        // Maps the row to a times slot: world 0 keeps it, world 1 adds 7 and world 2 adds 14, so
        // row 3 in world 2 gives slot 17.
        selected = game.selectedWorld < 1 ? index : (game.selectedWorld == 2 ? index + 14 : index + 7);
        switch(game.selectedWorld) {
            // Levels are numbered from 1, 11 and 21 per world. The wide cursor marks a level above
            // savedLevel, so world 1, row 2 is level 13 and gets the wide cursor while savedLevel
            // is 12.
            case 0: menu.wideCursor = (game.savedLevel < index + 1);break;
            case 1: menu.wideCursor = (game.savedLevel < index + 11);break;
            case 2: menu.wideCursor = (game.savedLevel < index + 21);break;
        }
        if (game.isKeyDown(game.keyDown)) {
            menu.stepUp();
            // Clearing the flag means one press moves the cursor once, not on every frame the key
            // stays down.
            game.keyStates[game.keyDown] = false;
        }
        else if (game.isKeyDown(game.keyUp)) {
            menu.stepDown();
            game.keyStates[game.keyUp] = false;
        }
        else if(game.isKeyDown(game.keyFire)) {
            game.keyStates[game.keyFire] = false;
           
            switch(game.selectedWorld) {
                case 0: 
                    if(!menu.wideCursor) { game.scenes[3] = new CrateSimulator(game, index + 1);  game.state = 3;} 
                    else game.state = 6; 
                    game.scoreTimer = times[index]; break;
                case 1: 
                    if(!menu.wideCursor) { game.scenes[3] = new CrateSimulator(game, index + 11); game.state = 3;} 
                    else game.state = 6; 
                    game.scoreTimer = times[index + 7]; break;
                case 2: 
                    if(!menu.wideCursor) { game.scenes[3] = new CrateSimulator(game, index + 21); game.state = 3;} 
                    else game.state = 6;
                    game.scoreTimer = times[index + 14];break;
            }

            // The labels, extra names and active menu are dropped only when a level starts,
            // freeing memory for the scene.
            if(game.state==3) {
                for(int i = 0; i < 7; i++) labels[i] = null;
                labels = null;
              
                for(int i = 0; i < 3; i++) game.extraNames[i] = null;
                game.extraNames = null;


                game.activeMenu.release();
                game.activeMenu = null;
            } 

        }
        else if(game.isKeyDown(game.keyBack)) {
            game.keyStates[game.keyBack] = false;
            menu.release();
            for(int i = 0; i < 7; i++) labels[i] = null;
            labels = null;
           
            game.state=5;
        }
    }
    
    public void paint(Graphics graphics) {
        this.menu.paintPaged(graphics);
        if(menu.wideCursor) return;
        // The hundred-thousands digit of the time picks the medal, so 250000 gives 2, silver;
        // values below 100000 or from 400000 up draw nothing.
        switch((int)(times[selected]/100000L)) {
            case 1:
                graphics.drawImage(game.goldImage, 10, MainCanvas.screenHeight-40, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                graphics.drawImage(game.silverImage, 10, MainCanvas.screenHeight-40, Graphics.LEFT | Graphics.TOP);            
                break;
            case 3:
                graphics.drawImage(game.bronzeImage, 10, MainCanvas.screenHeight-40, Graphics.LEFT | Graphics.TOP);                
                break;
			default:
				// no award
				break;
        }
    }
    
    public void release() {}
}
