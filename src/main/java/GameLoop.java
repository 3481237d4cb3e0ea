import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound thread. play hands a sound to the thread, which creates, prefetches and starts its
 * Player, so that the frame loop never waits for the audio system. Sounds are the MIDI tunes
 * "/m0" to "/m5": 0 to 2 the music of the tile sets, which loops, and 5 the menu tune.
 */
public final class GameLoop extends Thread
{

    /**
     * Loads the tunes once; a missing one stays silent.
     */
    public final void initSounds()
    {
        byte loaded[][] = new byte[6][];
        for(int i = 0; i < 6; i++)
            try
            {
                InputStream inputstream = "a".getClass().getResourceAsStream((new StringBuffer()).append("/m").append(i).toString());
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                for(int j; (j = inputstream.read()) >= 0; bytearrayoutputstream.write(j));
                inputstream.close();
                loaded[i] = bytearrayoutputstream.toByteArray();
            }
            catch(Exception exception) { }

        sounds = loaded;
    }

    public final synchronized void play(int sound)
    {
        request = sound;
        notify();
    }

    public final synchronized void stopSound()
    {
        request = -1;
        if(player != null)
        {
            try
            {
                player.stop();
            }
            catch(Exception exception) { }
            player.close();
            player = null;
        }
    }

    /**
     * Plays the requested sounds until the game has ended (state 0 once the tunes are loaded).
     */
    public final void run()
    {
        while(sounds == null || GameCanvas.state != 0)
        {
            synchronized(this)
            {
                if(request < 0)
                {
                    try
                    {
                        wait(100L);
                    }
                    catch(InterruptedException interruptedexception) { }
                    continue;
                }
                start(request);
                request = -1;
            }
        }
        stopSound();
    }

    private void start(int sound)
    {
        stopSound();
        if(!GameCanvas.soundOn || sounds == null || sound < 0 || sound >= sounds.length || sounds[sound] == null)
            return;
        try
        {
            Player created = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
            created.realize();
            created.prefetch();
            if(sound != 5)
                created.setLoopCount(-1);
            created.start();
            player = created;
            playingSound = sound;
        }
        catch(Exception exception) { }
    }

    /**
     * The Player of the sound playing, or null.
     */
    public static Player player;
    /**
     * The id of the sound playing, which showNotify plays again after the game was hidden.
     */
    public static int playingSound;
    private static byte sounds[][];
    private int request = -1;
}
