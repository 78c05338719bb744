/*
 * Contract for game screens: per-frame update, drawing and resource release.
 */
package app;

import javax.microedition.lcdui.Graphics;

interface Screen {
        public void update();
        public void paint(Graphics graphics);
        public void release();        
}
