/*
 * Shows a menu of the languages listed in the lan.cfg resource. When one is chosen, it loads that
 * language's text and key file and moves the host to another state. The constructor reads both
 * config resources and builds the shared static menu. update handles navigation and selection each
 * frame, and paint draws the menu into the host's back buffer. Selecting a language ends with
 * clearRefs, which nulls the menu and language list, so the screen must not be updated again after
 * that.
 */
package app;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LanguageMenu implements Screen
{
    MainCanvas host;
    Graphics g;
    /**
     * Holds the first line of select.txt once the constructor runs. It is parsed as an int for two
     * MenuList arguments and again in every update.
     */
    String mode;
    byte reader;
    String filename;
    String language;
    boolean languageSelect;
    /**
     * lang[i] holds the i-th language name from lan.cfg, and file[i] holds the matching line of
     * select.txt, shown as the menu footer.
     */
    public String lang[];
    public String file[];
    /**
     * Static, so every instance shares one menu. clearRefs sets it back to null.
     */
    public static MenuList menu = null;

    LanguageMenu(MainCanvas host)
    {
        System.gc();
        Runtime.getRuntime().gc();

        this.host = host;

        filename = (new StringBuffer()).append("/").append("lan.cfg").toString();
        language = (new StringBuffer()).append("/").append("select.txt").toString();
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
            mode = "";
            // Lines are read byte by byte up to a newline (10), and each byte becomes one char, so
            // only single-byte text reads correctly. Without a final newline, readByte throws at
            // end of stream and the catch below takes over.
            while ((reader = dis.readByte()) != 10)
                mode += (char) reader;
            mode = mode.trim();
            int count = Integer.parseInt(mode);
            lang = new String[count];
            file = new String[count];
            if (count > 1)
                languageSelect = true;
            else
                languageSelect = false;
            for (int i = 0; i < count; i++)
            {
                String langs = "";
                while ((reader = dis.readByte()) != 10)
                    langs += (char) reader;
                langs = langs.trim();
                lang[i] = langs;
            }

            dis.close();

            dis = null;

            dis = new DataInputStream(getClass().getResourceAsStream(language));
            mode = "";
            while ((reader = dis.readByte()) != 10)
                mode += (char) reader;
            mode = mode.trim();
            // select.txt must hold at least count more lines after its first, one footer per
            // language, in lan.cfg order.
            for (int i = 0; i < count; i++)
            {
                String langs = "";
                while ((reader = dis.readByte()) != 10)
                    langs += (char) reader;
                langs = langs.trim();
                file[i] = langs;
            }

            dis.close();

            dis = null;
        }
        catch (Exception _ex)
        {
            _ex.printStackTrace();
        }
        try
        {
            Runtime.getRuntime().gc();

            g = host.backGraphics;

            // Any failure here, such as file still null after a failed read or a non-numeric mode,
            // leaves menu null, and paint then draws nothing.
            menu = new MenuList(lang, null, file[0], null, MainCanvas.screenHeight / 3 - 10, Integer.parseInt(mode), 11,
                                null, null, false, Integer.parseInt(mode), 12);
        }
        catch (Exception ex)
        {
            return;
        }

    }

    public void paint(Graphics g)
    {
        if (menu == null)
            return;
        // Draws through this.g, the host's back buffer refreshed in update, not through the
        // Graphics argument.
        this.g.setColor(0, 0, 0);
        this.g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        menu.paintList(this.g);

    }

    public void update()
    {

        g = host.backGraphics;
        // When select.txt's first line is 1, the fire entry in host.keyStates is set on every
        // frame, so the selection branch below can run without a key press.
        if (Integer.parseInt(mode) == 1)
        {
            host.keyStates[MainCanvas.keyFire] = true;
        }
        if (host.isKeyDown(MainCanvas.keyDown))
        {
            menu.moveUp();
            // Each move sets the footer to the file entry of the newly selected item.
            menu.setFooter(file[menu.getSelected()], "");
            host.clearKeys();
        }
        else if (host.isKeyDown(MainCanvas.keyUp))
        {
            menu.moveDown();
            menu.setFooter(file[menu.getSelected()], "");
            host.clearKeys();
        }

        else if (host.isKeyDown(MainCanvas.keyFire | MainCanvas.keySoftLeft) || host.isKeyDown(MainCanvas.keySoftLeft))
        {

            try
            {

                // The chosen language name becomes the resource path, so a name of EN gives
                // /FEN.txt. The same file feeds both translations and keys.
                String path = (new StringBuffer()).append("/F").append(lang[menu.getSelected()]).append(".txt")
                        .toString();
                FileStore.loadTranslations(path);
                FileStore.loadKeys(path);
            }

            catch (Exception _ex)
            {
                System.out.println("Check ");
                _ex.printStackTrace();
            }
            // State and keys change even if loading failed, so the host leaves this screen either
            // way.
            host.state = 12;

            host.clearKeys();
            clearRefs();
        }

    }

    public void release()
    {

    }

    /**
     * Drops lang and the static menu, but keeps file and mode.
     */
    public void clearRefs()
    {
        lang = null;
        menu = null;

        g = null;
    }

}
