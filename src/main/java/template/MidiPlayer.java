/*
 * Plays one MIDI resource through a single MMAPI Player. The constructor creates and realizes it,
 * play starts it on a new thread while playing is true, stop halts it and clears the flag, and
 * close frees player and stream.
 */
package template;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
    {
        Player player;
        InputStream stream;
        public boolean playing;

        /**
         * If creation or realize throws, the error is swallowed and playing stays false.
         */
        public MidiPlayer(String _resourcePath)
        {
            try
            {
                this.stream = this.getClass().getResourceAsStream(_resourcePath);
                this.player = Manager.createPlayer(this.stream, "audio/midi");
                this.player.realize();
                this.playing = true;
            }
            catch(Exception e) {}
        }

        public void setPlaying(boolean _playing)
        {
            this.playing = _playing;
        }

        public void play()
        {
            try
            {
                // Starting on a separate thread keeps the caller from waiting on start; errors
                // there are discarded.
                if(this.playing)
                    new Thread() {
                        public void run()
                        {
                            try
                            {
                                player.start();
                            }
                            catch(Exception e) {}
                        }
                }.start();
            }
            catch(Exception e) {}
        }

        public void stop()
        {
            try
            {
                player.stop();
                playing = false;
            }
            catch(Exception e) {}
        }

        /**
         * Not wrapped in try: MMAPI throws IllegalStateException while the player is started, and
         * -1 loops without end.
         */
        public void setLoopCount(int _count)
        {
            player.setLoopCount(_count);
        }

        public void close()
        {
            try
            {
                if(player != null)
                    player.close();
            }
            catch(Exception e) {}
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch(Exception e) {}
            player = null;
            stream = null;
        }
    }
