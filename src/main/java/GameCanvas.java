/*
 * Runs the whole game on one full-screen MIDP canvas as a numbered state machine. A thread started
 * by the constructor loads the first assets, enters loading state 2 and then repaints at a fixed
 * frame time until state becomes 0, when it saves settings and destroys the MIDlet. Each paint
 * goes through render, which works out the newly pressed keys and calls the draw method for the
 * current state; those methods both draw and handle input, so logic and drawing share one pass per
 * frame. During play, level records are parked as ints in levelEntries and given one of 70 pooled
 * GameObjects when they come near the view; there are also 30 dynamic objects and a byte-code
 * script interpreter that can take over the camera. The map is drawn through a 144 x 168 ring back
 * buffer, collision is a 2-bit-per-tile map with an undo stack, and settings persist in one
 * record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start a thread that runs loading and then the frame
 * loop. Paint, key and show/hide callbacks arrive on the display thread and talk to that loop only
 * through the static fields declared at the end of the class.
 */
public final class GameCanvas extends Canvas
      implements Runnable
{

    /**
     * Meant to be built once: it publishes itself in instance, which the static gameLoop needs for
     * repaint and serviceRepaints, makes itself current on the MIDlet's display and starts the
     * audio helper and then the worker thread.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(GloftRRRA.midlet).setCurrent(this);
        display = Display.getDisplay(GloftRRRA.midlet);
        // loop must exist before the worker thread starts, because loading step 1 calls
        // startAudio, which goes through it.
        loop = new GameLoop();
        loop.start();
        (new Thread(this)).start();
    }

    /**
     * Undoes pause(): the display is set current again only when paused was set, but a repaint is
     * requested either way.
     */
    public final void resume()
    {
        if(paused)
        {
            paused = false;
            Display.getDisplay(GloftRRRA.midlet).setCurrent(this);
        }
        repaint();
    }

    /**
     * Body of the worker thread. loadFirst makes the text sprite set usable, setState(2) makes
     * each following paint run one drawLoading step, and gameLoop then keeps repainting until
     * state 0.
     */
    public final void run()
    {
        Thread.yield();
        loadFirst();
        setState(2);
        gameLoop();
    }

    /**
     * painting stops a nested paint call from rendering twice. While paused nothing is drawn, so
     * render also stops updating pressedKeys and no key presses are consumed.
     */
    public final void paint(Graphics graphics)
    {
        if(!paused && !painting)
        {
            painting = true;
            render(graphics);
            painting = false;
        }
    }

    /**
     * Only sets the flag: gameLoop then yields without repainting and paint draws nothing until
     * resume or showNotify clears it.
     */
    public static void pause()
    {
        paused = true;
    }

    /**
     * Stops any sound and takes the canvas off the display; state and the frame loop are left
     * alone.
     */
    public static void shutdown()
    {
        stopAudio();
        Display.getDisplay(GloftRRRA.midlet).setCurrent(null);
    }

    /**
     * Frame pacing: each pass repaints and waits in serviceRepaints until paint has finished, then
     * yields until 83 ms have passed since the frame began, or 103 ms in states 17 and 4. The
     * extra test on the clock ends the wait if the time ever goes backwards. The loop ends only
     * when state is 0 (menu action 27), after which settings are saved and the MIDlet destroyed.
     */
    private static void gameLoop()
    {
        frameCount = 0;
        while(state != 0)
        {
            // While paused the loop only yields, so the thread keeps spinning without drawing
            // anything.
            Thread.yield();
            if(paused)
                continue;
            long l = System.currentTimeMillis();
            // repaint followed by serviceRepaints makes paint run to completion before the frame
            // timer starts counting the wait.
            instance.repaint();
            instance.serviceRepaints();
            if(state != 17 && state != 4)
            {
                // regular frame time
                while(System.currentTimeMillis() - l < 83L && System.currentTimeMillis() >= l)
                    Thread.yield();
                continue;
            }
            // States 17 and 4 use the slower 103 ms frame.
            while(System.currentTimeMillis() - l < 103L && System.currentTimeMillis() >= l)
                Thread.yield();
        }
        // Settings are written before the MIDlet is destroyed, since nothing later gets a chance
        // to save them.
        saveOrLoad(true);
        GloftRRRA.midlet.destroyApp(true);
    }

    /**
     * Does nothing when the vibration setting is off; otherwise duration goes straight to
     * Display.vibrate, which takes milliseconds.
     */
    public static void vibrate(int duration)
    {
        if(vibrateOn)
            display.vibrate(duration);
    }

    /**
     * Called when the canvas leaves the screen. Keys are cleared so nothing stays held, and the
     * game pauses. In results state 15 resumeTitle asks drawResults to redraw its background on
     * return; in other states stepCount is reset to 0, which makes screens that draw their
     * background only on their first frame (such as drawPause) draw it again.
     */
    public final void hideNotify()
    {
        clearKeys();
        eventLog = (new StringBuffer()).append(eventLog).append("h").toString();
        paused = true;
        if(state == 15)
            resumeTitle = true;
        else
            stepCount = 0;
        // When the Player is STARTED or PREFETCHED, its playingSound is kept and showNotify plays it
        // again.
        if(GameLoop.player != null && (GameLoop.player.getState() == Player.STARTED || GameLoop.player.getState() == Player.PREFETCHED))
        {
            // Remembers which sound id was active so showNotify can start the same sound again
            // after stopAudio below has stopped it.
            resumeNeeded = true;
            resumeSound = GameLoop.playingSound;
        } else
        {
            resumeNeeded = false;
        }
        stopAudio();
        // Hiding during play (state 8) switches to the pause menu unless a script transition is
        // running, in which case the method returns at once. States 8 and 9 both end with the
        // pause cursor on its first item.
        switch(state)
        {
        case 8:
            if(transitioning)
                return;
            setMode(3, 1);
            setState(9);
            // fall through

        case 9:
            menuCursor = 1;
            break;

        default:
            break;
        }
    }

    /**
     * Unpauses by itself, without a resume call, and sets needRefresh so drawGame repaints the
     * HUD, which is otherwise drawn only on request. The sound that was active when the canvas was
     * hidden starts again.
     */
    public final void showNotify()
    {
        eventLog = (new StringBuffer()).append(eventLog).append("s").toString();
        paused = false;
        GameObject.needRefresh = true;
        if(resumeNeeded)
            playSound(resumeSound);
    }

    /**
     * Loads sprite set 0 from entry 1 of the cached pack /d1 and calls initFrame for every frame,
     * then clears the sprite's frame data, palette and animation references, so later drawing
     * relies on what initFrame prepared. Any exception ends the method quietly, and loadUrls is
     * then skipped as well.
     */
    private static void loadFirst()
    {
        try
        {
            openResource("/d1", true);
            spriteSets[0] = new Sprite();
            spriteSets[0].load(readResource(1, false), 0);
            for(int i = 0; i < spriteSets[0].frameCount; i++)
                spriteSets[0].initFrame(i, 0, -1, -1);

            spriteSets[0].frameData = null;
            spriteSets[0].palettes = null;
            spriteSets[0].animations = null;
            closeResource();
            loadUrls();
        }
        catch(Exception exception) { }
    }

    /**
     * Runs one startup loading step per paint while state is 2, chosen by loadStep, then draws the
     * splash image and a progress bar. Steps 3, 4, 7 and 9 have no work and only advance the bar.
     * Step 10 switches to the splash state 1, so this method is not called again unless
     * setState(2) resets loadStep.
     */
    private static void drawLoading()
    {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
        if(loadStep == 0)
        {
            try
            {
                splashImage = Image.createImage("/g");
            }
            catch(Exception exception) { }
            // Reads saved settings into the static fields before anything uses them; with no saved
            // record the field defaults stay.
            saveOrLoad(false);
            // The cached pack /d2 supplies level headers for drawLevelLoad, the type table for
            // buildEntities, the sprite sheet index used below and the string table.
            openResource("/d2", true);
            levelHeaders = readResource(0, false);
            entryTable = readResource(1, false);
            spriteIndex = readResource(2, false);
            loadStrings(readResource(3, false));
            closeResource();
        } else
        if(loadStep == 1)
            startAudio();
        else
        if(loadStep == 2)
        {
            // spriteIndex holds 4 bytes per sheet: a negative first byte marks a sheet loaded once
            // here from the cached /s pack and kept for the whole run; otherwise the first byte is
            // the pack number drawLevelLoad opens. The second byte is the entry index inside the
            // pack.
            Sprite.setPoolSize(1, 0);
            spriteSheets = new Sprite[41];
            openResource("/s", true);
            int i1 = 0;
            for(int j2 = 0; i1 < 41; j2 += 4)
            {
                if(spriteIndex[j2] < 0)
                {
                    spriteSheets[i1] = new Sprite();
                    spriteSheets[i1].load(readResource(spriteIndex[j2 + 1], false), 0);
                    spriteSheets[i1].loadMode = 1;
                    spriteSheets[i1].finishLoad();
                    // Once the sheet has loaded, the pack's cached array for it is cleared, so the
                    // pack no longer holds that data.
                    dropCache(spriteIndex[j2 + 1]);
                }
                i1++;
            }

            // loaderObject walks along the level loading bar; it uses sheet 40 until drawLevelLoad
            // switches it to sheet 0.
            loaderObject = new GameObject();
            loaderObject.sprite = spriteSheets[40];
            Sprite.setPoolSize(1, 50);
            closeResource();
        } else
        if(loadStep == 5)
        {
            // These sizes are the limits used elsewhere: 300 decoration entries, 70 drawable
            // objects per frame and 200 undoable collision cells; undoTop -1 means the undo stack
            // is empty.
            decorData = new int[900];
            drawList = new GameObject[70];
            undoStack = new int[400];
            undoTop = -1;
        } else
        if(loadStep == 6)
        {
            // levelIndex -1 differs from pendingLevel, so resetLevel also runs unloadLevel, which
            // by this step has the sprite index it needs.
            levelIndex = -1;
            resetLevel();
        } else
        if(loadStep == 8)
        {
            try
            {
                // The menu images are preloaded here; entering states 6, 2 or 16 drops them again
                // and the menu screens reload them when they find them null.
                backdropImage = Image.createImage("/sp");
                stripImage = Image.createImage("/cp");
            }
            catch(Exception exception) { }
        } else
        if(loadStep == 10)
        {
            setState(1);
            splashStep = 0;
        }
        loadStep++;
        try
        {
            if(splashImage == null)
                splashImage = Image.createImage("/g");
            gfx.drawImage(splashImage, 66, 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch(Exception exception) { }
        // Bar width after the increment: after step 0 loadStep is 1, giving 0 px; after step 10 it
        // is 11, giving the full 132 px.
        int j = (132 * (loadStep - 1)) / 10;
        gfx.setColor(0xff7402);
        gfx.fillRect(1, 161, j, 2);
    }

    /**
     * Changes screen with side effects. Entering 6 (drawLevelLoad), 2 (drawLoading) or 16
     * (drawLinkMenu) drops the menu images and restarts loadStep and stepCount; 6 also clears
     * GameObject state, resets the menu cursor and stops audio. Entering 5 or 16 unloads the
     * level. Entering 8 clears keys so a menu press does not carry into play and asks for a HUD
     * redraw.
     */
    public static void setState(int newState)
    {
        if(newState == 6 || newState == 2 || newState == 16)
        {
            if(newState == 6)
            {
                GameObject.keepState = false;
                GameObject.clearState();
                menuCursor = 1;
                stopAudio();
            }
            if(backdropImage != null)
                backdropImage = null;
            if(stripImage != null)
                stripImage = null;
            loadStep = 0;
            stepCount = 0;
            GameObject.deaths = 0;
        }
        if(newState == 5)
            unloadLevel();
        if(newState == 8)
        {
            stepCount = 0;
            clearKeys();
            menuCursor = 1;
            GameObject.needRefresh = true;
        }
        if(newState == 16)
            unloadLevel();
        state = newState;
        // Resetting modePending means the next setMode into mode 0 or 3 starts at cursor 1 unless
        // a caller sets modePending after this call, as drawTitleScreen does.
        modePending = 1;
    }

    /**
     * Per-frame entry point from paint. pressedKeys gets the bits held now but not last frame, so
     * one press acts once. When a release arrived before render saw the press, releasedKeys is set
     * and heldKeys is cleared after the frame, so a quick tap still counts for exactly one frame.
     */
    private static void render(Graphics graphics)
    {
        pressedKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        // gfx is valid only during this call; every draw helper uses it, and it is set back to
        // null at the end.
        gfx = graphics;
        gfx.setClip(0, 0, 132, 176);
        switch(state)
        {
        case 1:
            drawSplashScreen();
            break;

        case 2:
            drawLoading();
            break;

        case 4:
            drawTitleScreen();
            break;

        case 5:
            drawSelect();
            break;

        case 6:
            drawLevelLoad();
            break;

        case 8:
            drawGame();
            break;

        case 9:
            drawPause();
            break;

        case 10:
        case 14:
            drawPrompt();
            break;

        case 15:
            drawResults();
            break;

        case 16:
            drawLinkMenu();
            break;

        // State 17 draws nothing: it saves settings and moves on to the title state 4 within one
        // frame.
        case 17:
            saveOrLoad(true);
            setState(4);
            break;

        default:
            break;
        }
        if(releasedKeys != 0)
            heldKeys = 0;
        releasedKeys = 0;
        gfx = null;
    }

    /**
     * For level indexes below 7 this unlocks the next level and saves; maxLevel counts open
     * levels, so finishing index 2 raises it to at least 4 and sets levelReached to 3, the level
     * that Continue (action 16) loads. pendingLevel becomes the next index for drawResults, which
     * returns to the menus when it is 8 or more.
     */
    public static void completeLevel()
    {
        if(levelIndex < 7)
        {
            if(maxLevel < levelIndex + 2)
                maxLevel = levelIndex + 2;
            levelReached = levelIndex + 1;
            saveOrLoad(true);
        }
        pendingLevel = levelIndex + 1;
        setState(15);
        stepCount = 0;
    }

    /**
     * Link pages for state 16. On first use it loads the page images; each frame it disables app
     * pages whose URL is the marker "DEL" and disables the store page (3) when none of its URLs is
     * usable, decides whether the page arrows show, then draws and handles the current page. All
     * failures are caught, but stepCount still advances and keeps the arrows moving.
     */
    private static void drawLinkMenu()
    {
        try
        {
            if(linkImages == null)
            {
                linkImages = new Image[8];
                linkImages[0] = Image.createImage("/lj21");
                linkImages[1] = Image.createImage("/lj22");
                linkImages[2] = Image.createImage("/lj23");
                linkImages[3] = Image.createImage("/g");
                linkImages[4] = Image.createImage("/lj41");
                linkImages[5] = Image.createImage("/lj42");
                linkImages[6] = Image.createImage("/lj43");
                linkImages[7] = Image.createImage("/lj44");
            }
            if(linkIndex == null)
                linkIndex = new int[4];
            for(int i = 0; i < 3; i++)
                if(appUrls[i] != null && appUrls[i].compareTo("DEL") == 0)
                    menuDisabled[i] = 1;

            menuDisabled[3] = storePageDisabled(storeUrls);
            // showPageArrows is false when exactly one page is enabled.
            showPageArrows = severalPagesEnabled(menuDisabled);
            drawLinkPage();
        }
        catch(Exception exception) { }
        stepCount++;
    }

    /**
     * When the current page is disabled it moves on one index and draws nothing this frame; the
     * next frame checks the new page.
     */
    private static void drawLinkPage()
    {
        if(menuDisabled[linkPage] == 1)
        {
            linkPage++;
            return;
        }
        // animTick cycles 0 to 4, and the red URL banner below shows on four of every five frames,
        // giving a blink.
        animTick = (animTick + 1) % 5;
        gfx.setClip(0, 0, 132, 176);
        // Mirrored gradient of 45 bands of 2 px each side of y 88. Per-channel steps use integer
        // division: blue goes from 250 by (1 - 250) / 44 = -5 per band, reaching 30 at the last
        // band rather than 1.
        for(int i = 0; i <= gradSteps; i++)
        {
            gfx.setColor(gradTop[0] + ((gradBottom[0] - gradTop[0]) / gradSteps) * i, gradTop[1] + ((gradBottom[1] - gradTop[1]) / gradSteps) * i, gradTop[2] + ((gradBottom[2] - gradTop[2]) / gradSteps) * i);
            gfx.fillRect(0, 88 - (i + 1) * gradStep, 132, gradStep);
            gfx.fillRect(0, 88 + i * gradStep, 132, gradStep);
        }

        gfx.drawImage(linkImages[linkPage], 66, 2, Graphics.HCENTER | Graphics.TOP);
        if(appUrls[linkPage] != null && appUrls[linkPage].indexOf("http://") >= 0)
            urlFlag = 1;
        // The right soft-key label appears only on the store page or when the current page has a
        // URL to open.
        if(linkPage != 3 && urlFlag != 1)
            softKeys(menuLayout[menuLayout.length - 2], -1);
        else
            softKeys(menuLayout[menuLayout.length - 2], menuLayout[menuLayout.length - 1]);
        if(showPageArrows)
        {
            spriteSheets[40].paint(gfx, 14, stepCount % 5, 68, 0, 0, 0);
            spriteSheets[40].paint(gfx, 15, 132 - stepCount % 5, 68, 0, 0, 0);
        }
        menuLayout = menuLayouts[14];
        switch(linkPage)
        {
        case 0:
        case 1:
        case 2:
            drawWrapped(gfx, stringAt(menuTitleIds[linkPage]), 66, 140, 12, 18, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            if(animTick != 0 && urlFlag == 1)
            {
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0xff0000);
                gfx.fillRect(19, 77, 94, 22);
                drawWrapped(gfx, stringAt(95), 66, 88, 12, 12, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            }
            break;

        case 3:
        {
            drawText(gfx, stringAt(menuTextIds[2]), 66, 35, Graphics.HCENTER | Graphics.VCENTER, 0, 1);
            // Store page rows: each usable store URL becomes row k (counting from 1), 27 px apart,
            // and linkIndex[k - 1] records the layout item it came from. linkCount ends one above
            // the number of rows, so valid selections run from 1 to linkCount - 1.
            int k = 0;
            for(int i1 = 1; i1 < menuLayout.length - 2; i1++)
                if(storeUrls[i1 - 1] != null && storeUrls[i1 - 1].compareTo("DEL") != 0 && storeUrls[i1 - 1].indexOf("http://") >= 0)
                {
                    linkIndex[k] = i1;
                    k++;
                    gfx.setClip(35, 22 + k * 27 - 3, 100, 33);
                    drawWrapped(gfx, menuString(menuLayout[i1]), 35, 22 + k * 27, 12, 13, Graphics.LEFT, 0, 0);
                    gfx.setClip(15, 20 + k * 27, 28, 28);
                    // Rows use images 4 to 7, one per store URL position.
                    gfx.drawImage(linkImages[3 + i1], 15, 20 + k * 27, Graphics.TOP | Graphics.LEFT);
                    linkCount = k + 1;
                }

            // Outlines the selected row; row positions use the same 27 px spacing as the list.
            gfx.setClip(12, 18 + selectedLink * 27, 138, 39);
            gfx.setColor(0xff0000);
            gfx.drawRect(12, 18 + selectedLink * 27, 107, 27);
            break;
        }

        default:
            break;
        }
        handleLinkInput();
    }

    /**
     * Right and left (see the key masks in keyToBit) step through the four pages in a circle,
     * skipping disabled ones; up and down move through the store rows with wrap; the left soft key
     * returns to the main menu with cursor 3 and frees the page images; select or the right soft
     * key opens the chosen URL with platformRequest.
     */
    private static void handleLinkInput()
    {
        if((pressedKeys & 0x2040) != 0)
        {
            urlFlag = 0;
            selectedLink = 1;
            linkPage++;
            if(linkPage > 3)
                linkPage -= 4;
            if(menuDisabled[linkPage] == 1)
                nextLinkPage(3);
        } else
        if((pressedKeys & 0x1010) != 0)
        {
            urlFlag = 0;
            selectedLink = 1;
            linkPage--;
            if(linkPage < 0)
                linkPage += 4;
            if(menuDisabled[linkPage] == 1)
                prevLinkPage();
        } else
        if((pressedKeys & 0x404) != 0)
        {
            if(selectedLink <= 1)
                selectedLink = linkCount;
            selectedLink--;
        } else
        if((pressedKeys & 0x900) != 0)
        {
            selectedLink++;
            if(selectedLink >= linkCount)
                selectedLink = 1;
        } else
        if((pressedKeys & 0x8000) != 0)
        {
            linkPage = 0;
            menuCursor = 3;
            setMode(0, menuCursor);
            setState(5);
            linkImages = null;
            linkPage = 0;
            urlFlag = 0;
            animTick = 0;
            linkIndex = null;
        } else
        if((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0)
            try
            {
                // On the store page the selected row's store URL is requested; on an app page with
                // urlFlag set its app URL is. Exceptions from platformRequest are ignored.
                if(linkPage == 3)
                    GloftRRRA.midlet.platformRequest(storeUrls[linkIndex[selectedLink - 1] - 1]);
                if(urlFlag == 1)
                    GloftRRRA.midlet.platformRequest(appUrls[linkPage]);
            }
            catch(Exception exception) { }
    }

    /**
     * Steps back one page, wrapping from 0 to 3, and recurses past disabled pages, so at least one
     * page must be enabled for it to stop.
     */
    private static void prevLinkPage()
    {
        urlFlag = 0;
        selectedLink = 1;
        linkPage--;
        if(linkPage < 0)
            linkPage += 4;
        if(menuDisabled[linkPage] == 1)
            prevLinkPage();
    }

    /**
     * last is the highest page index; stepping past it wraps to 0 (linkPage -= last + 1), and
     * disabled pages are skipped by recursion in the same way as prevLinkPage.
     */
    private static void nextLinkPage(int last)
    {
        urlFlag = 0;
        selectedLink = 1;
        linkPage++;
        if(linkPage > last)
            linkPage -= last + 1;
        if(menuDisabled[linkPage] == 1)
            nextLinkPage(last);
    }

    private static int storePageDisabled(String urls[])
    {
        int i = 1;
        for(int j = 1; j < 5; j++)
        {
            i++;
            if(urls[j - 1] == null || urls[j - 1].compareTo("DEL") == 0 || urls[j - 1].indexOf("http://") < 0)
                i--;
        }

        if(i == 1)
            return 1;
        else
            return 0;
    }

    /**
     * Returns false only when exactly one of the four pages is enabled; no enabled page also
     * returns true.
     */
    private static boolean severalPagesEnabled(int disabled[])
    {
        int i = 0;
        for(int j = 0; j < 4; j++)
            if(disabled[j] == 0)
                i++;

        if(i == 1)
            return false;
        else
            return true;
    }

    /**
     * Reads the link URLs from the application properties. getAppProperty gives null for a missing
     * property, so trim throws and the remaining reads are skipped, leaving those entries null;
     * appUrls[3] is always "DEL" once the first three reads succeed.
     */
    private static void loadUrls()
    {
        appUrls = new String[4];
        storeUrls = new String[4];
        try
        {
            appUrls[0] = GloftRRRA.midlet.getAppProperty("URL-MMN").trim();
            appUrls[1] = GloftRRRA.midlet.getAppProperty("URL-BBRK").trim();
            appUrls[2] = GloftRRRA.midlet.getAppProperty("URL-ASP3").trim();
            appUrls[3] = "DEL";
            storeUrls[0] = GloftRRRA.midlet.getAppProperty("URL-BS").trim();
            storeUrls[1] = GloftRRRA.midlet.getAppProperty("URL-WH").trim();
            storeUrls[2] = GloftRRRA.midlet.getAppProperty("URL-ACTION").trim();
            storeUrls[3] = GloftRRRA.midlet.getAppProperty("URL-OPERATOR").trim();
        }
        catch(Exception exception) { }
    }

    /**
     * True when there is nothing to link to. Every app URL must be exactly "DEL" (a null, empty or
     * any other value returns false at once) and all four store URLs must be null, "DEL" or empty.
     * With appUrls null only the store check applies; with storeUrls null the result is true.
     */
    private static boolean noLinks()
    {
        int i = 0;
        if(appUrls != null)
        {
            for(int j = 0; j < appUrls.length; j++)
            {
                if(appUrls[j] == null)
                    return false;
                if(appUrls[j].compareTo("") == 0)
                    return false;
                if(appUrls[j].compareTo("DEL") != 0)
                    return false;
            }

        }
        if(storeUrls != null)
        {
            for(int k = 0; k < storeUrls.length; k++)
                if(storeUrls[k] == null || storeUrls[k].compareTo("DEL") == 0 || storeUrls[k].compareTo("") == 0)
                    i++;

            if(i == 4)
                return true;
            else
                return false;
        } else
        {
            return true;
        }
    }

    /**
     * Activates the level entry whose word 9 equals tag and returns its pool object. Returns null
     * when there is no such entry or it was released for good.
     */
    public static GameObject findObject(int tag)
    {
        // j is the next free pool index taken from the objectSlots free list; it is claimed with
        // objectFree++ only when a matching, not released entry is found.
        int j = objectSlots[objectFree];
        int k;
        for(k = 0; k < entryCount && tag != levelEntries[entryIndex[k] + 9]; k++);
        if(k < entryCount)
        {
            if(slotState[k] == -9999)
                return null;
            // The pool object takes over entry k, and slotState[k] records which pool object holds
            // it, as updateObjects expects.
            objectPool[j].attach(k);
            objectPool[j].slot = k;
            slotState[k] = j;
            objectFree++;
            objectPool[j].init();
        }
        if(k < entryCount)
            return objectPool[j];
        else
            return null;
    }

    /**
     * Takes a pool object off the free list for a record that is not stored as a level entry and
     * copies the first 11 params into its data. slot is -1 during setup; buildEntities then sets
     * slot 10000, so the think and animate loops treat the object as live while no slotState entry
     * points at it.
     */
    private static GameObject spawnObject(int id, int sheet, int x, int y, int params[])
    {
        int i1 = objectSlots[objectFree];
        objectFree++;
        System.arraycopy(params, 0, objectPool[i1].data, 0, 11);
        objectPool[i1].slot = -1;
        objectPool[i1].setup(id, sheet, x, y);
        return objectPool[i1];
    }

    /**
     * Removes an object from play for good. Dynamic objects (flag 0x80000) are passed to
     * removeDynamic. For pool objects, flag 0x10000000 sets bit 0 of GameObject.flagBits for its
     * entry, the pool index goes back on the free list, the entry is marked -9999 so neither
     * updateObjects nor findObject revives it, its current values are written back into
     * levelEntries and it leaves both update lists. Objects not in the pool are ignored.
     */
    public static void releaseObject(GameObject object)
    {
        if(object == null)
            return;
        if((object.flags & 0x80000) != 0)
        {
            removeDynamic(object);
            return;
        }
        if((object.flags & 0x10000000) != 0)
            GameObject.flagBits[object.slot] |= 1;
        int j;
        // Linear search for the pool index, since the object does not store it.
        for(j = 0; j < 70 && objectPool[j] != object; j++);
        if(j == 70)
        {
            return;
        } else
        {
            objectFree--;
            objectSlots[objectFree] = j;
            if(object == GameObject.specialObj)
                GameObject.specialObj = null;
            slotState[object.slot] = -9999;
            object.writeEntry(entryIndex[object.slot]);
            removeObject(object);
            removeCamObject(object);
            return;
        }
    }

    /**
     * Parks an active entry object that has left range: slotState -1 lets updateObjects give it a
     * pool object again later, after its values are written back into its level entry. The caller
     * has already pushed the pool index back on the free list; exceptions are printed and
     * otherwise ignored.
     */
    private static void restoreObject(GameObject object)
    {
        if(object == null)
            return;
        try
        {
            slotState[object.slot] = -1;
            object.writeEntry(entryIndex[object.slot]);
            removeObject(object);
            removeCamObject(object);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Frees a dynamic object: slot -1 is the free marker that createDynamic searches for. Objects
     * without the dynamic flag are ignored.
     */
    public static void removeDynamic(GameObject object)
    {
        if(object == null || (object.flags & 0x80000) == 0)
            return;
        if(object == GameObject.specialObj)
            GameObject.specialObj = null;
        object.slot = -1;
        removeObject(object);
    }

    /**
     * Uses the first of the 30 dynamic objects whose slot is -1, or returns null when all are in
     * use. data is cleared except data[1] = param. slot stays -1 during setup and then becomes the
     * pool index, which puts the object into the think and animate loops; flag 0x80000 makes
     * releaseObject route it to removeDynamic.
     */
    public static GameObject createDynamic(int id, int sheet, int x, int y, int param)
    {
        int j1;
        for(j1 = 0; j1 < 30 && dynamicPool[j1].slot != -1; j1++);
        if(j1 == 30)
            return null;
        for(int k1 = 0; k1 < dynamicPool[j1].data.length; k1++)
            dynamicPool[j1].data[k1] = 0;

        dynamicPool[j1].data[1] = param;
        dynamicPool[j1].slot = -1;
        dynamicPool[j1].setup(id, sheet, x, y);
        dynamicPool[j1].slot = j1;
        dynamicPool[j1].flags |= 0x80000;
        return dynamicPool[j1];
    }

    /**
     * Appends to the 20-entry objects list and returns its index; when the list is full it prints
     * a message and returns 0 without adding.
     */
    public static int addObject(GameObject object)
    {
        if(objectCount == 20)
        {
            System.out.println("AddObject(AI objs) OVERFLOW !");
            return 0;
        } else
        {
            objects[objectCount] = object;
            objectCount++;
            return objectCount - 1;
        }
    }

    /**
     * Removes the first occurrence by shifting later entries down, so the order of the rest is
     * kept; an object not in the list is ignored.
     */
    public static void removeObject(GameObject object)
    {
        for(int i = 0; i < objectCount; i++)
            if(objects[i] == object)
            {
                for(int j = i; j < objectCount - 1; j++)
                    objects[j] = objects[j + 1];

                objectCount--;
                return;
            }

    }

    /**
     * camObjects are the objects setCamera lets think after the camera position for the frame is
     * settled; the list holds at most 10, and a full list prints a message and returns 0.
     */
    public static int addCamObject(GameObject object)
    {
        if(camObjectCount == 10)
        {
            System.out.println("AddObject(AI after cam objs) OVERFLOW !");
            return 0;
        } else
        {
            camObjects[camObjectCount] = object;
            camObjectCount++;
            return camObjectCount - 1;
        }
    }

    /**
     * Same removal as removeObject, on the camera list.
     */
    public static void removeCamObject(GameObject object)
    {
        for(int i = 0; i < camObjectCount; i++)
            if(camObjects[i] == object)
            {
                for(int j = i; j < camObjectCount - 1; j++)
                    camObjects[j] = camObjects[j + 1];

                camObjectCount--;
                return;
            }

    }

    /**
     * Returns the first active pool object whose data[0] equals tag, or null; script opcode 34
     * uses it to put a level object under script control.
     */
    private static GameObject findByTag(int tag)
    {
        for(int j = 0; j < 70; j++)
            if(objectPool[j].slot != -1 && objectPool[j].data[0] == tag)
                return objectPool[j];

        return null;
    }

    /**
     * Appends one 3-int entry. Word 0 packs the animation (bits 0-7), the mirror flag (bit 9) and
     * the sheet (bits 10-17); bit 8 is set later by setCamera when the entry is in view. Words 1 and
     * 2 are x and y in pixels. decorData has 900 ints, room for 300 entries.
     */
    public static void addDecor(int x, int y, int sheet, int anim, boolean mirror)
    {
        decorData[decorCount * 3] = anim;
        if(mirror)
            decorData[decorCount * 3] |= 0x200;
        decorData[decorCount * 3] |= sheet << 10;
        decorData[decorCount * 3 + 1] = x;
        decorData[decorCount * 3 + 2] = y;
        decorCount++;
    }

    /**
     * Releases only the per-level sheets (first spriteIndex byte not negative); sheets loaded at
     * startup stay. All map, tile, script and entry arrays are dropped and levelIndex -1 marks
     * that no level is loaded.
     */
    private static void unloadLevel()
    {
        for(int i = 0; i < 41; i++)
            if(spriteIndex[i * 4] >= 0 && spriteSheets[i] != null)
            {
                spriteSheets[i].release();
                spriteSheets[i] = null;
            }

        Sprite.setPoolSize(2, 0);
        tileIndex = null;
        bgTiles = null;
        tileImages = null;
        bgImages = null;
        tileAttr = null;
        fgTiles = null;
        collisionMap = null;
        scriptData = null;
        levelData = null;
        levelIndex = -1;
        levelEntries = null;
    }

    /**
     * Resets all per-level runtime state: camera, both object pools (every slot -1), the update
     * lists, decorations, scrolling, shake and any running script. Level data is unloaded only
     * when levelIndex differs from pendingLevel, so restarting the same level keeps maps and
     * sprites. The score survives only when GameObject.keepLevel is set.
     */
    private static void resetLevel()
    {
        camPosX = 0;
        camPosY = 0;
        camX = 0;
        camY = 0;
        fullRedraw = false;
        progressMax = 0;
        if(!GameObject.keepLevel)
            GameObject.score = 0;
        redrawAll = false;
        if(levelIndex != pendingLevel)
            unloadLevel();
        GameObject.resetStatics();
        for(int i = 0; i < 70; i++)
            objectPool[i].slot = -1;

        for(int j = 0; j < 30; j++)
            dynamicPool[j].slot = -1;

        objectCount = 0;
        camObjectCount = 0;
        focusObject = null;
        scrollTarget = null;
        decorCount = 0;
        decorObject = null;
        levelEntries = null;
        entryCount = 0;
        setFullRedraw(false);
        scrollShift = 256;
        lastTileX = -1;
        lastTileY = -1;
        lastPixelX = -1;
        lastPixelY = -1;
        shakeAmount = 0;
        pendingScript = -1;
        scriptDelay = -1;
        if(spriteSheets[0] != null)
            spriteSheets[0].paletteIndex = 0;
        // endScript does nothing unless a script transition is running.
        endScript();
    }

    /**
     * Restarts the loaded level without the loading screen: resetLevel, then undoTiles reverts
     * every collision cell that recordTile changed during the last attempt, buildEntities
     * recreates the objects and the camera is placed at once. It ends like load step 67, except
     * that no sound is started.
     */
    public static void startLevelAll()
    {
        resetLevel();
        undoTiles();
        buildEntities();
        lastTileY = -1;
        lastTileX = -1;
        GameObject.rebase();
        setState(8);
        updateCamera(true);
        // camPosX and camPosY are set equal to the new target so setCamera does not ease in from
        // the old view.
        camPosX = camX;
        camPosY = camY;
        lastTileX = -1;
        lastTileY = -1;
        // On a fresh start of level indexes 4 and 5, script 0 plays first; transitionTimer 9 is
        // set after startTransition and replaces its 21.
        if(!GameObject.keepLevel && (levelIndex == 4 || levelIndex == 5))
        {
            startTransition(0, false);
            transitionTimer = 9;
        }
    }

    /**
     * Parses levelData into objects. Each record is a count byte followed by that many signed
     * 16-bit little-endian values: type id, x, y, then up to 14 parameters. The id is looked up in
     * entryTable (42 entries of 4 bytes: id in byte 0, type in bytes 0 to 2, sheet in byte 3), and
     * records with unknown ids are dropped. Decorations, players, goals and records with value 4
     * set in params[2] become pool objects at once; all others are stored in levelEntries for
     * updateObjects to activate when needed.
     */
    private static void buildEntities()
    {
        // Resets the free list so every pool index 0 to 69 is free and objectFree is 0.
        for(int i = 0; i < 70; i++)
            objectSlots[i] = i;

        objectFree = 0;
        itemTotal = 0;
        entryTop = 0;
        // levelEntries starts as a 6000-int scratch area and is trimmed to the used length at the
        // end.
        levelEntries = new int[6000];
        int j = 0;
        // With no level data the method returns here, leaving no entries.
        if(levelData == null)
            return;
        int values[] = new int[17];
        int params[] = new int[14];
        // -1 marks every one of the 512 possible entries as inactive.
        for(int k = 0; k < 512; k++)
            slotState[k] = -1;

        while(j < levelData.length) 
        {
            for(int l = 0; l < 17; l++)
                values[l] = 0;

            // Values are sign-extended 16-bit, so coordinates may be negative. The array values
            // holds at most 17 of them.
            int i1 = levelData[j++] & 0xff;
            for(int j1 = 0; j1 < i1; j1++)
                values[j1] = (short)((levelData[j++] & 0xff) + ((levelData[j++] & 0xff) << 8));

            int k1 = values[0];
            int l1 = values[1];
            int i2 = values[2];
            for(int j2 = 0; j2 < 14; j2++)
                params[j2] = values[j2 + 3];

            int k2;
            for(k2 = 0; k2 < 168 && k1 != (entryTable[k2] & 0xff); k2 += 4);
            if(k2 < 168)
            {
                int l2 = readInt(entryTable, k2) & 0xffffff;
                byte sheet = entryTable[k2 + 3];
                // A PICKUP with parameter 1 equal to 0 is counted into itemTotal, which rankLetter
                // compares the score against.
                if(l2 == GameObject.PICKUP && params[1] == 0)
                    itemTotal++;
                // All DECORATION records share one pool object, decorObject, created on the first
                // record. Each record only adds a decorData entry on sheet 8.
                if(l2 == GameObject.DECORATION)
                {
                    if(decorObject == null)
                    {
                        decorObject = spawnObject(l2, sheet, l1, i2, params);
                        decorObject.slot = 10000;
                    }
                    addDecor(l1, i2, 8, params[1], (params[2] & 1) != 0);
                } else
                if(l2 == GameObject.PLAYER || l2 == GameObject.GOAL || (params[2] & 4) != 0)
                {
                    GameObject object = spawnObject(l2, sheet, l1, i2, params);
                    object.slot = 10000;
                } else
                {
                    // entryPos keeps each entry's starting position as two shorts per entry.
                    entryPos[2 * entryCount] = (short)l1;
                    entryPos[2 * entryCount + 1] = (short)i2;
                    // scratchObject is set up like a real object and then written with writeEntry
                    // at entryTop, which returns the next free offset. entryIndex[n] is where
                    // entry n starts and entryIndex[n + 1] where it ends, so
                    // entryIndex[entryCount] ends up as the used length.
                    System.arraycopy(params, 0, scratchObject.data, 0, 11);
                    scratchObject.slot = entryCount;
                    scratchObject.setup(l2, sheet, l1, i2);
                    levelEntries[entryTop + 1] = sheet;
                    entryIndex[entryCount] = (short)entryTop;
                    entryTop = scratchObject.writeEntry(entryTop);
                    entryIndex[entryCount + 1] = (short)entryTop;
                    entryCount++;
                }
            }
        }
        // Trims levelEntries to exactly entryIndex[entryCount] ints.
        int used[] = new int[entryIndex[entryCount]];
        System.arraycopy(levelEntries, 0, used, 0, entryIndex[entryCount]);
        levelEntries = null;
        levelEntries = new int[entryIndex[entryCount]];
        System.arraycopy(used, 0, levelEntries, 0, entryIndex[entryCount]);
    }

    /**
     * Streams the level's map pack, named /l0a0 plus the level number counted from 1 (levelIndex 0
     * opens /l0a01), reading entries 0 to 5 in ascending order as streaming requires; entries 0
     * and 2 are read but not kept. Entry 1 holds the map width and height in tiles as two shorts.
     * Pack /l0b then holds two entries per level: records at 2 * levelIndex and the scripts right
     * after.
     */
    private static void loadLevelData()
    {
        openResource((new StringBuffer()).append("/l0a0").append(levelIndex + 1).toString(), false);
        readResource(0, false);
        byte size[] = readResource(1, false);
        readResource(2, false);
        bgTiles = readResource(3, false);
        fgTiles = readResource(4, false);
        collisionMap = readResource(5, false);
        closeResource();
        mapWidth = readShort(size, 0);
        mapHeight = readShort(size, 2);
        openResource("/l0b", false);
        int i = levelIndex * 2;
        levelData = readResource(i, false);
        scriptData = readResource(1 + i, false);
        closeResource();
        camPosX = 0;
        camPosY = 0;
    }

    /**
     * Loads a tile pack and turns every frame into an Image in the given palette; frameTable holds
     * two values per frame. The sprite is released afterwards, so only the images stay. On any
     * exception the result is null or a partly filled array.
     */
    private static Image[] loadImages(String name, int palette)
    {
        Image images[] = null;
        try
        {
            openResource(name, true);
            Sprite sprite = new Sprite();
            sprite.load(readResource(0, false), 0);
            closeResource();
            images = new Image[sprite.frameTable.length / 2];
            sprite.paletteIndex = palette;
            for(int j = 0; j < sprite.frameTable.length / 2; j++)
                images[j] = sprite.frameImage(j);

            sprite.release();
        }
        catch(Exception exception) { }
        return images;
    }

    /**
     * Loading screen for state 6, spreading the level load over frames by loadStep: 0 resets and
     * sets the level, 10 loads maps and scripts, 11 respawn data, 22 the level's sprite sheets, 32
     * objects, 54 and 55 the tile sets, and 67 switches to play. The steps in between only
     * animate, so the screen keeps moving between the heavy steps.
     */
    private static void drawLevelLoad()
    {
        // The bar image is built once and kept for every later level load.
        if(loadingBar == null)
            try
            {
                loadingBar = Image.createImage(132, 13);
                loadingGfx = loadingBar.getGraphics();
                loadingGfx.setClip(0, 0, 132, 13);
                loadingGfx.setColor(loadBgBottom[0], loadBgBottom[1], loadBgBottom[2]);
                loadingGfx.fillRect(0, 0, 132, 13);
                String s = (new StringBuffer()).append(menuString(17)).append("..................................").toString();
                drawText(loadingGfx, s, 5, 3, Graphics.TOP | Graphics.LEFT, 0, 0);
            }
            catch(Exception exception) { }
        drawGradient(2, loadBgTop, loadBgBottom, 117);
        // Hints change at steps 0 and 40. A -1 entry picks a random general hint; once picked,
        // hintId is no longer -1, so the same hint stays until the next change.
        if(loadStep == 0)
            hintId = levelHintIds[pendingLevel][0];
        else
        if(loadStep == 40)
            hintId = levelHintIds[pendingLevel][1];
        if(hintId == -1)
            hintId = generalHintIds[GameObject.nextRand() % 4];
        drawWrapped(gfx, stringAt(hintId), 66, 88, 16, 18, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
        if(loadStep == 0)
        {
            // resetLevel runs before levelIndex is updated, so it compares the old level with
            // pendingLevel and unloads only when they differ.
            resetLevel();
            levelIndex = pendingLevel;
            loaderObject.sprite = spriteSheets[0];
            loaderObject.play(0, 0);
            System.out.println((new StringBuffer()).append(" ======Level_ResetStart====== ").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 10)
        {
            loadLevelData();
            loaderObject.play(6, 0);
            System.out.println((new StringBuffer()).append(" ======Level_LoadMaps====== ").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 11)
        {
            loadSegment(levelIndex);
            loaderObject.play(0, 0);
            System.out.println((new StringBuffer()).append(" ======Level_loadSegment====== ").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 21)
        {
            loaderObject.play(6, 0);
        } else
        if(loadStep == 22)
        {
            int k = 0;
            // levelHeaders holds per level a tileset id, a sheet count and that many sheet
            // numbers; the loop skips levelIndex such records of 2 + count bytes. Example: if
            // level 0 lists 3 sheets, level 1 starts at byte 5.
            for(int l = 0; l++ < levelIndex; k += 2 + levelHeaders[k + 1]);
            tilesetId = levelHeaders[k++];
            byte sheetCount = levelHeaders[k++];
            byte pack = -1;
            Sprite.setPoolSize(2, 0);
            System.out.println((new StringBuffer()).append(" SetPrecalImagesPoolSize ").append(Runtime.getRuntime().freeMemory()).toString());
            for(int l1 = 0; l1 < sheetCount; l1++)
            {
                int l2 = levelHeaders[k++];
                int k3 = l2 << 2;
                // Sheets with a negative pack byte were loaded at startup and are skipped. A pack
                // is opened in streaming mode only when the pack number changes, so sheets from
                // one pack must be listed one after another with rising entry numbers, since a
                // stream cannot go back.
                if(spriteIndex[k3] < 0)
                    continue;
                if(pack != spriteIndex[k3])
                {
                    pack = spriteIndex[k3];
                    openResource((new StringBuffer()).append("/s").append(spriteIndex[k3]).toString(), false);
                }
                System.out.println((new StringBuffer()).append(" Lib_Open ").append(Runtime.getRuntime().freeMemory()).toString());
                if(spriteSheets[l2] == null)
                    spriteSheets[l2] = new Sprite();
                k3++;
                spriteSheets[l2].load(readResource(spriteIndex[k3], false), 0);
                System.out.println((new StringBuffer()).append(" ======_spr[]- ").append(l2).append(" ====== ").append(Runtime.getRuntime().freeMemory()).toString());
                spriteSheets[l2].loadMode = 2;
                spriteSheets[l2].finishLoad();
            }

            closeResource();
            loaderObject.play(0, 0);
        } else
        if(loadStep == 32)
        {
            // Objects are built after maps and scripts are loaded, and settings are saved at this
            // step.
            buildEntities();
            saveOrLoad(true);
            loaderObject.play(0, 0);
            System.out.println((new StringBuffer()).append("==== Level_CreateEntities ====").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 42)
        {
            Sprite.setPoolSize(2, 200);
            loaderObject.play(0, 0);
        } else
        if(loadStep == 54)
        {
            tileImages = loadImages((new StringBuffer()).append("/t").append(tilesetId).toString(), 0);
            loaderObject.play(6, 0);
            System.out.println((new StringBuffer()).append(" ====Level_LoadTileset -- t ===").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 55)
        {
            bgImages = loadImages((new StringBuffer()).append("/ts").append(tilesetId).toString(), 0);
            loaderObject.play(0, 0);
            System.out.println((new StringBuffer()).append("==== Level_LoadTileset -- ts ====").append(Runtime.getRuntime().freeMemory()).toString());
        } else
        if(loadStep == 67)
        {
            lastTileY = -1;
            lastTileX = -1;
            GameObject.rebase();
            setState(8);
            // undoTop -1 discards any old undo records, since the collision map has just been
            // loaded fresh.
            undoTop = -1;
            updateCamera(true);
            camPosX = camX;
            camPosY = camY;
            lastTileX = -1;
            lastTileY = -1;
            if(!GameObject.keepLevel && (levelIndex == 4 || levelIndex == 5))
            {
                startTransition(0, false);
                transitionTimer = 9;
            }
            // The sound number started for the level is its tilesetId.
            playSound(tilesetId);
        }
        loadStep++;
        // The bar reaches 132 px at step 65; at step 67 it computes 136, and the clip keeps 5 px
        // back from the runner's position.
        int i = (132 * loadStep) / 65;
        if(loadingBar != null)
        {
            gfx.setClip(0, 148, i - 5, 13);
            gfx.drawImage(loadingBar, 0, 148, 0);
        }
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        if(loaderObject.animation != 6)
            loaderObject.animate();
        // Positions are 8.8 fixed point, so i << 8 puts the runner at pixel i, and 37120 is 145 <<
        // 8.
        loaderObject.posX = i << 8;
        loaderObject.posY = 37120;
        loaderObject.draw(gfx);
    }

    /**
     * Returns the 2-bit collision value of tile (x, y), or 1 outside the map. While a scroll
     * target is set, x wraps into the range scrollMinX to scrollMaxX so the map repeats sideways:
     * with min 10, max 20 and x 25 the result column is 10 + 15 % 10 = 15. An exception while
     * indexing gives 0.
     */
    public static int tileAt(int x, int y)
    {
        if(!(x >= 0 && x < mapWidth || scrollTarget != null) || y < 0 || y >= mapHeight)
            return 1;
        int horiz = x;
        int vert = y;
        if(scrollTarget != null)
        {
            if(x > scrollMaxX)
                horiz = scrollMinX + (x - scrollMinX) % (scrollMaxX - scrollMinX);
            else if(x < scrollMinX)
                horiz = scrollMaxX - (scrollMinX - x) % (scrollMaxX - scrollMinX);
        }
        if(horiz < 0 || horiz >= mapWidth || vert < 0 || vert >= mapHeight)
            return 1;
        int cell = horiz + vert * mapWidth;
        try
        {
            // four 2-bit cells per byte
            int bitOffset = cell % 4 * 2;
            // Example: cell 6 lives in byte 1 at bits 4 and 5.
            return (collisionMap[cell / 4] & 3 << bitOffset) >> bitOffset;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Overwrites one 2-bit collision cell with value and pushes two words: the old value, then the
     * cell index. undoTiles pops them in reverse, so this push order must stay. undoStack holds
     * 400 words, which is 200 changed cells.
     */
    private static void recordTile(int x, int y, int value)
    {
        int l = x + y * mapWidth;
        int i1 = l % 4 * 2;
        int j1 = 3 << i1;
        undoStack[++undoTop] = (collisionMap[l / 4] & j1) >> i1;
        undoStack[++undoTop] = l;
        collisionMap[l / 4] &= ~j1;
        collisionMap[l / 4] |= (value & 3) << i1;
    }

    /**
     * Pops (cell, old value) pairs from the top, so cells are restored newest first and a cell
     * changed twice ends with its earliest value. Leaves undoTop at -1.
     */
    private static void undoTiles()
    {
        while(undoTop >= 0) 
        {
            int i = undoStack[undoTop--];
            int k = i % 4 * 2;
            collisionMap[i / 4] &= ~(3 << k);
            collisionMap[i / 4] |= undoStack[undoTop--] << k;
        }
    }

    /**
     * Reads the respawn data for the given level from the cached pack /d3, whose entry number
     * equals the level index.
     */
    private static void loadSegment(int level)
    {
        GameObject.respawnPoints = null;
        openResource("/d3", true);
        GameObject.loadRespawnPoints(readResource(level, false));
        closeResource();
    }

    /**
     * One gameplay frame. A running script owns the frame: objects do not think, and the view is
     * drawn through setCamera with the slide bars on top. Otherwise objects think first; if that
     * leaves state 8 or starts a transition, the frame ends early. Then the camera is updated and
     * drawn, the HUD is redrawn only on request, and the right soft key (0x10000) opens the pause
     * menu.
     */
    private static void drawGame()
    {
        // A pending delayed script starts when scriptDelay runs out.
        if(scriptDelay >= 0)
        {
            scriptDelay--;
            if(scriptDelay < 0)
            {
                startTransition(pendingScript, false);
                pendingScript = -1;
            }
        }
        if(transitioning)
        {
            stepScript();
            if(transitioning)
            {
                setCamera();
                drawSlide();
            }
            return;
        }
        updateObjects();
        // think can change state or start a transition; drawing is skipped for that frame.
        if(state != 8 || transitioning)
            return;
        updateCamera(false);
        setCamera();
        // While the player is at stage 18 with animLoops 2, the particle effect runs and the HUD
        // is redrawn each frame.
        if(GameObject.player.stage == 18 && GameObject.player.animLoops == 2)
        {
            drawParticles(null);
            GameObject.needRefresh = true;
        }
        if(GameObject.needRefresh)
        {
            drawHud();
            GameObject.needRefresh = false;
        }
        drawProgress();
        gfx.setClip(0, 0, 132, 176);
        spriteSets[0].paint(gfx, 82, 122, 176, 0, 0, 0);
        drawObjectsAll();
        if((pressedKeys & 0x10000) != 0)
        {
            stopAudio();
            setMode(3, 1);
            setState(9);
        }
    }

    /**
     * On its first frame (stepCount 0) draws the frozen map once from camPosX and camPosY, covered
     * by diagonal lines every 3 px and black bars top and bottom; later frames only draw the menu
     * and handle input.
     */
    private static void drawPause()
    {
        if(stepCount == 0)
        {
            if(!transitioning)
            {
                // Outside a script the camera target is aligned with the drawn position, so
                // resuming play does not make the view jump.
                camX = camPosX;
                camY = camPosY;
            }
            drawMap(-camPosX >> 8, -camPosY >> 8);
            drawBackBuffer();
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            for(int i = -176; i < 132; i += 3)
                gfx.drawLine(i, 0, i + 176, 176);

            gfx.fillRect(0, 0, 132, 32);
            gfx.fillRect(0, 144, 132, 32);
            stepCount++;
        }
        gfx.setClip(0, 0, 132, 176);
        drawMenu(true);
        handleInput();
    }

    /**
     * Results for state 15, revealing score, deaths and rank after 10, 20 and 30 frames. Select or
     * the right soft key first skips the reveal by setting stepCount to 30; the next press
     * continues: past the last level (pendingLevel 8 or more) to menu mode 10, otherwise to
     * loading the next level with the score cleared. resumeTitle redraws the background after the
     * canvas was hidden.
     */
    private static void drawResults()
    {
        if(stepCount == 0 || resumeTitle)
        {
            resumeTitle = false;
            levelTitle = menuString(46);
            // '*' in string 46 is replaced by the 1-based level number.
            int i = levelTitle.indexOf('*');
            // The '*' is replaced by levelIndex + 1: a title "STAGE *" becomes "STAGE 3" for
            // levelIndex 2.
            levelTitle = (new StringBuffer()).append(levelTitle.substring(0, i)).append(levelIndex + 1).append(levelTitle.substring(i + 1, levelTitle.length())).toString();
            camX = camPosX;
            camY = camPosY;
            setCamera();
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            for(int j = -176; j < 132; j += 3)
                gfx.drawLine(j, 0, j + 176, 176);

            gfx.fillRect(0, 0, 132, 32);
            gfx.fillRect(0, 144, 132, 32);
        }
        gfx.setClip(0, 0, 132, 176);
        drawText(gfx, levelTitle, 66, 40, Graphics.HCENTER | Graphics.TOP, 0, 0);
        if(stepCount > 10)
            drawText(gfx, (new StringBuffer()).append(menuString(47)).append(": ").append(GameObject.score).toString(), 66, 70, Graphics.HCENTER | Graphics.TOP, 0, 0);
        if(stepCount > 20)
            drawText(gfx, (new StringBuffer()).append(menuString(48)).append(": ").append(GameObject.deaths).toString(), 66, 100, Graphics.HCENTER | Graphics.TOP, 0, 0);
        if(stepCount > 30)
            drawText(gfx, (new StringBuffer()).append(menuString(49)).append(": ").append(rankLetter()).toString(), 66, 130, Graphics.HCENTER | Graphics.TOP, 0, 0);
        softKeys(-1, 45);
        if((pressedKeys & 0x14020) != 0)
            if(stepCount < 30)
            {
                stepCount = 30;
            } else
            {
                GameObject.deaths = 0;
                if(pendingLevel >= 8)
                {
                    setState(5);
                    setMode(10, 1);
                } else
                {
                    setState(6);
                    GameObject.score = 0;
                }
            }
        stepCount++;
    }

    /**
     * Base 100 for collecting exactly itemTotal, 80 for more than half, otherwise 60; each death
     * takes off 20, and 80 or more is A, 60 or more is B. Example: 30 of 50 items (60 percent) and
     * one death give 80 - 20 = 60, rank B.
     */
    private static char rankLetter()
    {
        int i;
        if(GameObject.score == itemTotal)
            i = 100;
        else
        if((GameObject.score * 100) / itemTotal > 50)
            i = 80;
        else
            i = 60;
        int j = i - 20 * GameObject.deaths;
        if(j >= 80)
            return 'A';
        if(j >= 60)
            return 'B';
        else
            return 'C';
    }

    /**
     * Runs once per gameplay frame. Unless a scroll target is set, it walks every level entry:
     * released entries (-9999) and those with entry flag 0x4000000 are skipped, and the rest are
     * tested for range, by GameObject.checkSpawn or, with flag 0x100000, against the view widened
     * by 48 px on each side. Entries coming into range get a pool object; active ones leaving
     * range, except focusObject, are parked. Then every live object without flag 0x200000 thinks.
     */
    private static void updateObjects()
    {
        try
        {
            frameCount++;
            if(scrollTarget == null)
            {
                for(int i = 0; i < entryCount; i++)
                {
                    int j;
                    if(slotState[i] == -9999 || ((j = levelEntries[entryIndex[i] + 4]) & 0x4000000) != 0)
                        continue;
                    int k;
                    int l;
                    // An active entry is tested at its object's current position, an inactive one
                    // at the position stored in its entry.
                    if(slotState[i] >= 0)
                    {
                        k = objectPool[slotState[i]].posX;
                        l = objectPool[slotState[i]].posY;
                    } else
                    {
                        k = levelEntries[entryIndex[i] + 2];
                        l = levelEntries[entryIndex[i] + 3];
                    }
                    boolean inRange;
                    if((j & 0x100000) == 0)
                    {
                        inRange = GameObject.checkSpawn(i, levelEntries[entryIndex[i]], k, l, entryIndex[i]);
                    } else
                    {
                        // camPosX is negated 8.8, so -(camPosX >> 8) is the view's left edge in
                        // pixels on a 132 x 160 view. Example: left edge 100 accepts x from 52 up
                        // to, but not including, 280.
                        int i1 = 132 - (camPosX >> 8) + 48;
                        int k1 = -(camPosX >> 8) - 48;
                        int i2 = 160 - (camPosY >> 8) + 48;
                        int k2 = -(camPosY >> 8) - 48;
                        inRange = k >> 8 < i1 && k >> 8 >= k1 && l >> 8 < i2 && l >> 8 >= k2;
                    }
                    // Newly activated objects only get marker flag 0x40000 here; init runs in a
                    // second pass after the whole scan.
                    if(inRange && slotState[i] == -1)
                    {
                        int j1 = objectSlots[objectFree];
                        objectFree++;
                        try
                        {
                            objectPool[j1].attach(i);
                            objectPool[j1].flags |= 0x40000;
                        }
                        catch(Exception exception) { }
                        objectPool[j1].slot = i;
                        slotState[i] = j1;
                        continue;
                    }
                    // The pool index goes back on the free list before restoreObject parks the
                    // object.
                    if(!inRange && slotState[i] >= 0 && objectPool[slotState[i]] != focusObject)
                    {
                        objectFree--;
                        objectSlots[objectFree] = slotState[i];
                        restoreObject(objectPool[slotState[i]]);
                    }
                }

                // Deferred init of objects activated in this frame, then the marker flag is
                // cleared.
                for(int j = 0; j < 70; j++)
                    if((objectPool[j].flags & 0x40000) != 0)
                    {
                        objectPool[j].init();
                        objectPool[j].flags &= 0xfffbffff;
                    }

            }
            // updating is false while pool and dynamic objects think here and true while camera
            // objects think in setCamera.
            GameObject.updating = false;
            for(int k = 0; k < 70; k++)
                if((objectPool[k].flags & 0x200000) == 0 && objectPool[k].slot != -1)
                    objectPool[k].think();

            for(int l = 0; l < 30; l++)
                if((dynamicPool[l].flags & 0x200000) == 0 && dynamicPool[l].slot != -1)
                    dynamicPool[l].think();

        }
        catch(Exception exception) { }
    }

    /**
     * Calls animate on every live pool and dynamic object; the objects were already drawn by
     * setCamera earlier in the frame.
     */
    private static void drawObjectsAll()
    {
        for(int i = 0; i < 70; i++)
            if(objectPool[i].slot != -1)
                objectPool[i].animate();

        for(int j = 0; j < 30; j++)
            if(dynamicPool[j].slot != -1)
                dynamicPool[j].animate();

    }

    /**
     * Computes the camera target camX and camY (negated 8.8, like camPosX) for the player or
     * GameObject.cameraTarget; setCamera then eases the drawn position toward it. cameraLock bits
     * and the focus object may settle each axis (xDone, yDone); the remaining axes follow rules
     * based on the target's state and are then kept so the target's bounds stay 10 px inside the
     * 132 px view. A focus object of type 1 or 2 finally holds the view inside its box.
     */
    private static void updateCamera(boolean snap)
    {
        GameObject target = GameObject.player;
        if(GameObject.cameraTarget != null)
            target = GameObject.cameraTarget;
        if(snap)
        {
            boolean facingRight = (target.flags & 1) == 0;
            // snap places the target at once: 0x2000 is 32 px from the left edge when flag bit 0
            // is clear, 25600 is 100 px when it is set, and 30720 puts it 120 px down.
            camX = -target.posX + (facingRight ? 0x2000 : 25600);
            camY = -target.posY + 30720;
            return;
        }
        boolean specialPlayerAnim = target == GameObject.player && (target.animation == 15 || target.animation == 14 || target.animation == 77);
        boolean xDone = false;
        boolean yDone = false;
        camIdle = false;
        // Lock bits: 1 centres horizontally (16896 is 66 px, half of 132), 2 puts the target 80 px
        // down, 4 and 8 leave an axis as it is, and 0x10 and 0x20 use camLimitX and camLimitY as
        // the screen offset.
        if(GameObject.cameraLock != 0)
        {
            if((GameObject.cameraLock & 1) != 0)
            {
                camX = -target.posX + 16896;
                xDone = true;
            }
            if((GameObject.cameraLock & 2) != 0)
            {
                camY = -target.posY + 20480;
                yDone = true;
            }
            if((GameObject.cameraLock & 4) != 0)
                xDone = true;
            if((GameObject.cameraLock & 8) != 0)
                yDone = true;
            if((GameObject.cameraLock & 0x10) != 0)
            {
                camX = -target.posX + camLimitX;
                xDone = true;
            }
            if((GameObject.cameraLock & 0x20) != 0)
            {
                camY = -target.posY + camLimitY;
                yDone = true;
            }
        }
        // Focus type (data[9]) 0 uses data[7] and data[8] as fixed screen offsets in pixels, -1
        // meaning unset. Type 5 holds x while data[2] is 0 and the player moves left, or 1 and
        // moves right. Other types hold an axis whose two box offsets are both zero.
        if(focusObject != null && focusObject.slot != -1)
            if(focusObject.data[9] == 0)
            {
                if(focusObject.data[7] != -1)
                {
                    camX = -target.posX + (focusObject.data[7] << 8);
                    xDone = true;
                }
                if(focusObject.data[8] != -1)
                {
                    camY = -target.posY + (focusObject.data[8] << 8);
                    yDone = true;
                }
            } else
            if(focusObject.data[9] == 5)
            {
                if(focusObject.data[7] != -1)
                {
                    if(focusObject.data[2] == 0 && GameObject.player.velX < 0)
                        xDone = true;
                    if(focusObject.data[2] == 1 && GameObject.player.velX > 0)
                        xDone = true;
                }
                if(focusObject.data[8] != -1)
                    yDone = true;
            } else
            {
                if(focusObject.data[3] == 0 && focusObject.data[5] == 0)
                    xDone = true;
                if(focusObject.data[4] == 0 && focusObject.data[6] == 0)
                    yDone = true;
            }
        if(!xDone)
        {
            if(target == GameObject.player && target.stage == 3)
                camX = -target.posX + 16896;
            else
            if(GameObject.specialObj != null && GameObject.specialObj.velX != 0 || GameObject.altObj != null && GameObject.altObj.velX != 0 || GameObject.lastObj != null)
                camX = -target.posX + 16896;
            else
            if(target == GameObject.player && (target.animation == 15 || target.animation == 14))
                camX = -target.posX + 16896;
            else
            if(target.velX == 0 && !specialPlayerAnim && (GameObject.bossObj == null || GameObject.bossObj.stage == 0) && GameObject.player.animation != 79 && (GameObject.specialObj == null || GameObject.specialObj.typeId != 0x10015 || GameObject.specialObj.animation != 0))
            {
                // camIdle tells setCamera not to ease horizontally, so the view stays put while
                // the target stands still.
                camIdle = true;
            } else
            {
                boolean facingRight = (target.flags & 1) == 0;
                // Tile sets 0 and 1 place the target 33 or 99 px from the left edge, depending on
                // flag bit 0; the others use 44 or 88 px.
                if(tilesetId < 2)
                    camX = -target.posX + (facingRight ? 8448 : 25344);
                else
                    camX = -target.posX + (facingRight ? 11264 : 22528);
            }
            // Keeps the target's left and right bounds at least 10 px (2560) inside the 132 px
            // view (33792 is 132 << 8), which also ends an idle hold.
            if(camX < (-target.posX - target.bounds[0]) + 2560)
            {
                camX = (-target.posX - target.bounds[0]) + 2560;
                camIdle = false;
            } else
            if(camX - 33792 > -target.posX - target.bounds[2] - 2560)
            {
                camX = ((-target.posX - target.bounds[2]) - 2560) + 33792;
                camIdle = false;
            }
        }
        if(!yDone)
        {
            if(specialPlayerAnim)
                camY = -target.posY + 20480;
            else
            if(GameObject.lastObj != null)
                camY = -target.posY + 20480;
            else
            if(target == GameObject.player && target.stage == 1)
            {
                // At stage 1 the player moves freely within a band that keeps its bounds 49 px
                // (12544) from the top and bottom of the 160 px view (40960).
                if(target.posY + target.bounds[1] + camY < 12544)
                    camY = (-target.posY - target.bounds[1]) + 12544;
                else
                if((-camY + 40960 - target.posY) - target.bounds[3] < 12544)
                    camY = -((target.posY + target.bounds[3] + 12544) - 40960);
            } else
            if(target == GameObject.player && (target.stage == 3 || target.stage == 7))
            {
                camY = -target.posY + 20480 + 5120;
            } else
            if(target != GameObject.player)
            {
                camY = -target.posY + 20480 + 12800;
            } else
            {
                int i;
                if(tilesetId < 2)
                    i = 40;
                else
                    i = 53;
                // A target with bounds[3] under i px has its origin drawn i px above the view
                // bottom; a taller one has the bottom of its bounds drawn at y 145.
                if(target.bounds[3] < i << 8)
                    camY = -target.posY + ((160 - i) << 8);
                else
                    camY = (-target.posY - target.bounds[3]) + 37120;
            }
        }
        // A type 1 or 2 focus object clamps the view to its box, given by data[3] to data[6] as
        // pixel offsets from its position; an axis is clamped only when one of its offsets is set.
        if(focusObject != null && focusObject.slot != -1 && (focusObject.data[9] == 1 || focusObject.data[9] == 2))
        {
            if(focusObject.data[3] != 0 || focusObject.data[5] != 0)
                if(camX > -focusObject.posX - (focusObject.data[3] << 8))
                    camX = -focusObject.posX - (focusObject.data[3] << 8);
                else
                if(camX - 33792 < -focusObject.posX - (focusObject.data[5] << 8))
                    camX = (-focusObject.posX - (focusObject.data[5] << 8)) + 33792;
            if(focusObject.data[4] != 0 || focusObject.data[6] != 0)
                if(camY > -focusObject.posY - (focusObject.data[4] << 8))
                    camY = -focusObject.posY - (focusObject.data[4] << 8);
                else
                if(camY - 40960 < -focusObject.posY - (focusObject.data[6] << 8))
                    camY = (-focusObject.posY - (focusObject.data[6] << 8)) + 40960;
        }
        // A lock with bit 31 set lasts until changed elsewhere; any other lock applies to one call
        // only.
        if(GameObject.cameraLock != 0 && (GameObject.cameraLock & 0x80000000) == 0)
            GameObject.cameraLock = 0;
    }

    /**
     * Makes object the focus and walls in the box data[3..6], given as pixel offsets from its
     * origin and converted to tiles (>> 3), by writing solid cells (1) into the collision map.
     * Example: origin x 160, data[3] -16, data[5] 32 puts walls in columns 18 and 24. Type below 1
     * always gets all four walls; other types only the walls whose offsets are set. Every write
     * goes through recordTile so that releaseFocus can undo it.
     */
    public static void lockFocus(GameObject object)
    {
        focusObject = object;
        int i = ((object.posX >> 8) + object.data[3]) >> 3;
        int k = ((object.posY >> 8) + object.data[4]) >> 3;
        int i1 = ((object.posX >> 8) + object.data[5]) >> 3;
        int k1 = ((object.posY >> 8) + object.data[6]) >> 3;
        if(focusObject.data[9] < 1 || focusObject.data[3] != 0 || focusObject.data[5] != 0)
        {
            for(int j = k; j < k1; j++)
            {
                recordTile(i1, j, 1);
                recordTile(i, j, 1);
            }

        }
        if(focusObject.data[9] < 1 || focusObject.data[4] != 0 || focusObject.data[6] != 0)
            for(int i2 = i; i2 < i1; i2++)
            {
                recordTile(i2, k, 1);
                recordTile(i2, k1, 1);
            }

    }

    /**
     * Releases the focus object for good and restores every collision cell recorded since the undo
     * stack was last emptied, which removes the walls lockFocus wrote.
     */
    public static void releaseFocus()
    {
        if(focusObject == null)
            return;
        releaseObject(focusObject);
        focusObject = null;
        undoTiles();
    }

    /**
     * Sets the wrap range used by tileAt and drawTiles from the object's box (pixel offsets in
     * data[3] to data[6], converted to tiles). scrollOffX and scrollOffY are the range starts in
     * 8.8 pixels: tile << 11 is tile * 8 * 256.
     */
    public static void setScrollTarget(GameObject object)
    {
        scrollTarget = object;
        scrollMinX = ((object.posX >> 8) + object.data[3]) >> 3;
        scrollMinY = ((object.posY >> 8) + object.data[4]) >> 3;
        scrollMaxX = ((object.posX >> 8) + object.data[5]) >> 3;
        scrollMaxY = ((object.posY >> 8) + object.data[6]) >> 3;
        scrollOffX = scrollMinX << 11;
        scrollOffY = scrollMinY << 11;
    }

    /**
     * Ends wrap scrolling: shifts every live object back by whole multiples of the range size,
     * measured from the range start, so the player ends at the matching place in the real map,
     * then recomputes and clamps the camera and releases the scroll target for good. Example: a
     * 16-tile range is 32768 in 8.8; a player 40000 past the start shifts by 32768.
     */
    public static void applyScroll()
    {
        if(scrollTarget == null)
            return;
        int i = (GameObject.player.posX - scrollOffX) - (GameObject.player.posX - scrollOffX) % (scrollMaxX - scrollMinX << 11);
        int j = (GameObject.player.posY - scrollOffY) - (GameObject.player.posY - scrollOffY) % (scrollMaxY - scrollMinY << 11);
        for(int k = 0; k < 70; k++)
            if(objectPool[k].slot != -1)
            {
                objectPool[k].posX -= i;
                objectPool[k].posY -= j;
            }

        for(int l = 0; l < 30; l++)
            if(dynamicPool[l].slot != -1)
            {
                dynamicPool[l].posX -= i;
                dynamicPool[l].posY -= j;
            }

        updateCamera(false);
        // Only y is clamped here; x is clamped by setCamera from the next frame on, once
        // scrollTarget is null.
        int i1 = -((mapHeight * 8 - 160) << 8);
        if(camY > 0)
            camY = 0;
        if(camY < i1)
            camY = i1;
        camPosX = camX;
        camPosY = camY;
        releaseObject(scrollTarget);
        scrollTarget = null;
    }

    public static void shake(int amount)
    {
        // Positive amount shakes vertically and negative horizontally, lasting |amount| frames.
        if(amount > 0)
        {
            shakeAmount = amount;
            shakeVertical = true;
        } else
        {
            shakeAmount = -amount;
            shakeVertical = false;
        }
    }

    /**
     * The play area is 132 x 160 from y 16, below the 16 px HUD; with a looping script
     * (transitionTimer 0) it narrows to y 24 to 152.
     */
    private static void setClipRect()
    {
        int k = 16;
        int l = 160;
        if(transitioning && transitionTimer == 0)
        {
            k = 24;
            l = 128;
        }
        clipX = 0;
        clipY = k;
        clipW = 132;
        clipH = l;
    }

    /**
     * Turns the camera target (camX, camY) into the drawn position (camPosX, camPosY), then runs
     * camera objects, refreshes decoration visibility and draws the map and objects. All camera values
     * are negated 8.8 fixed point: camPosX = -(40 << 8) shows the map from pixel 40.
     */
    private static void setCamera()
    {
        // Lowest allowed camera values: map size minus the 132 x 160 view, negated in 8.8.
        // Example: a 40-tile wide map is 320 px, so x stays between -(188 << 8) and 0.
        int i = -((mapWidth * 8 - 132) << 8);
        int j = -((mapHeight * 8 - 160) << 8);
        // A running script sets the drawn position directly from its own camera.
        if(transitioning)
        {
            camPosX = animCamX;
            camPosY = animCamY;
        } else
        if(scrollMode)
        {
            // During wrap scrolling x is not clamped, since the map repeats.
            if(scrollTarget == null)
            {
                if(camX > 0)
                    camX = 0;
                if(camX < i)
                    camX = i;
            }
            if(camY > 0)
                camY = 0;
            if(camY < j)
                camY = j;
            // Easing: the pixel step toward the target is capped at 60 px on the larger axis, or
            // 20 px when the player moves slower than 10 px per frame and no lastObj or specialObj
            // exists; the smaller axis keeps the same slope. Example: a 100 by 50 px gap with cap
            // 20 gives a 20 by 10 px step, of which 4/5 (16 by 8 px) is applied this frame.
            int k = (camX - camPosX) >> 8;
            int l = (camY - camPosY) >> 8;
            int i1 = k > 0 ? k : -k;
            int j1 = l > 0 ? l : -l;
            int k1 = (GameObject.player.velX > 0 ? GameObject.player.velX : -GameObject.player.velX) >> 8;
            int l1 = (GameObject.player.velY > 0 ? GameObject.player.velY : -GameObject.player.velY) >> 8;
            int i2 = 60;
            if(i1 >= j1)
            {
                if(k1 < 10 && GameObject.lastObj == null && GameObject.specialObj == null)
                    i2 = 20;
                if(i1 > i2)
                {
                    int k2 = (l << 8) / k;
                    k = k > 0 ? i2 : -i2;
                    l = (k * k2) >> 8;
                }
            } else
            if(i1 < j1)
            {
                if(l1 < 10 && GameObject.lastObj == null && GameObject.specialObj == null)
                    i2 = 20;
                if(j1 > i2)
                {
                    int l2 = (k << 8) / l;
                    l = l > 0 ? i2 : -i2;
                    k = (l * l2) >> 8;
                }
            }
            // With camIdle set and no focus object, x does not ease at all.
            if(!camIdle || focusObject != null)
                camPosX += ((k << 8) * 4) / 5;
            camPosY += ((l << 8) * 4) / 5;
        } else
        {
            camPosX = camX;
            camPosY = camY;
        }
        // Shake offsets by shakeAmount / 2 px, flipping sign each frame as the count falls: 6
        // gives +3 px, 5 gives -2.5 px, and so on.
        if(shakeAmount > 0)
        {
            int j2 = shakeAmount << 7;
            if((shakeAmount & 1) != 0)
                j2 = -j2;
            if(shakeVertical)
                camPosY += j2;
            else
                camPosX += j2;
            shakeAmount--;
        }
        // The final clamp runs after the shake, so the shake cannot show beyond the map edges.
        if(scrollTarget == null)
        {
            if(camPosX > 0)
                camPosX = 0;
            if(camPosX < i)
                camPosX = i;
        }
        if(camPosY > 0)
            camPosY = 0;
        if(camPosY < j)
            camPosY = j;
        GameObject.updating = true;
        for(int i3 = 0; i3 < camObjectCount; i3++)
        {
            GameObject object;
            if((((object = camObjects[i3]).flags & 0x200000) == 0) && object.slot >= 0)
                object.think();
        }

        // k3 and l3 are the view origin in map pixels, as drawMap expects.
        int k3 = -(camPosX >> 8);
        int l3 = -(camPosY >> 8);
        try
        {
            // Marks each decoration entry visible (bit 0x100) when it is within 32 px of the view.
            for(int i4 = 0; i4 < decorCount; i4++)
            {
                decorObject.posX = decorData[i4 * 3 + 1] << 8;
                decorObject.posY = decorData[i4 * 3 + 2] << 8;
                if(decorObject.inCamera(8192, 8192))
                    decorData[i4 * 3] |= 0x100;
                else
                    decorData[i4 * 3] &= 0xfeff;
            }
        }
        catch(Exception exception) { }
        setClipRect();
        try
        {
            drawMap(k3, l3);
            drawBackBuffer();
        }
        catch(Exception exception) { }
        try
        {
            gfx.setClip(clipX, clipY, clipW, clipH);
            if(!transitioning)
            {
                // Builds drawList sorted by zOrder using insertion, so equal zOrder keeps pool
                // order with pool objects before dynamic ones. Flag 0x80000000 draws an object
                // even off screen; otherwise inCamera is asked with a 16 px (4096) margin.
                drawCount = 0;
                int k4 = 0;
                for(int j4 = 0; j4 < 70; j4++)
                {
                    GameObject object;
                    if((object = objectPool[j4]).slot == -1)
                        continue;
                    if((object.flags & 0x80000000) != 0 || object.inCamera(4096, 4096))
                    {
                        int l5;
                        for(l5 = 0; l5 < drawCount && drawList[l5].zOrder < object.zOrder; l5++);
                        for(int i6 = drawCount; i6 > l5; i6--)
                            drawList[i6] = drawList[i6 - 1];

                        drawList[l5] = object;
                        drawCount++;
                    }
                }

                for(int k5 = 0; k5 < 30; k5++)
                {
                    GameObject object;
                    if((object = dynamicPool[k5]).slot == -1)
                        continue;
                    if((object.flags & 0x80000000) != 0 || object.inCamera(4096, 4096))
                    {
                        int k6;
                        for(k6 = 0; k6 < drawCount && drawList[k6].zOrder < object.zOrder; k6++);
                        for(int l6 = drawCount; l6 > k6; l6--)
                            drawList[l6] = drawList[l6 - 1];

                        drawList[k6] = object;
                        drawCount++;
                    }
                }

                for(int l4 = 0; l4 < drawCount; l4++)
                    drawList[l4].draw(gfx);

            } else
            {
                drawTransitionObjects();
            }
        }
        catch(Exception exception) { }
        // Without scroll easing, a shake is framed with 2 px black lines at the top and bottom of
        // the play area.
        if(!scrollMode && shakeAmount > 0)
        {
            gfx.setClip(0, 16, 132, 160);
            gfx.setColor(0);
            gfx.fillRect(0, 16, 132, 2);
            gfx.fillRect(0, 174, 132, 2);
        }
    }

    /**
     * Redraws the 16 px HUD strip: a lives digit (frame 2 + lives - 1), one icon per hit point 10
     * px apart, and a two-digit coin counter whose digits are frames 2 + value of sheet 40.
     * drawGame calls it only when needRefresh is set.
     */
    private static void drawHud()
    {
        gfx.setClip(0, 0, 132, 16);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 16);
        spriteSheets[40].paint(gfx, 19, 0, 0, 0, 0, 0);
        spriteSheets[40].paint(gfx, 12, 20, 13, 0, 0, 0);
        spriteSheets[40].paint(gfx, 2 + (GameObject.lives - 1), 30, 13, 0, 0, 0);
        for(int i = 0; i < GameObject.player.hp; i++)
            spriteSheets[40].paint(gfx, 0, 43 + i * 10, 13, 0, 0, 0);

        spriteSheets[40].paint(gfx, 1, 85, 13, 0, 0, 0);
        spriteSheets[40].paint(gfx, 12, 97, 13, 0, 0, 0);
        spriteSheets[40].paint(gfx, 2 + GameObject.coinCount / 10, 109, 13, 0, 0, 0);
        spriteSheets[40].paint(gfx, 2 + GameObject.coinCount % 10, 117, 13, 0, 0, 0);
    }

    /**
     * When progressMax is non-zero, draws a 72 px bar at (30, 30): red below a third, yellow below
     * two thirds, else green (65280). Example: 20 of 60 gives a 24 px yellow bar.
     */
    private static void drawProgress()
    {
        if(progressMax != 0)
        {
            clipTo(0, 0, 132, 160);
            if(progressValue < progressMax / 3)
                gfx.setColor(0xff0000);
            else
            if(progressValue < (progressMax * 2) / 3)
                gfx.setColor(0xffff00);
            else
                gfx.setColor(65280);
            gfx.fillRect(30, 30, (72 * progressValue) / progressMax, 6);
            gfx.setColor(0);
            gfx.drawRect(30, 30, 72, 6);
        }
    }

    /**
     * redrawAll makes the next drawMap repaint the whole back buffer; fullRedraw makes drawTiles
     * clear to black first and drawTile skip the background layer.
     */
    public static void setFullRedraw(boolean full)
    {
        fullRedraw = full;
        redrawAll = true;
    }

    /**
     * Keeps the 144 x 168 back buffer (18 x 21 tiles of 8 px) in step with the camera. It is a
     * ring buffer: tile (tx, ty) always sits at ((tx * 8) % 144, (ty * 8) % 168), so scrolling
     * repaints only newly exposed tiles. x and y are the view origin in map pixels.
     */
    private static void drawMap(int x, int y)
    {
        int k = x >> 3;
        int l = y >> 3;
        int i1 = lastPixelX >> 3;
        int j1 = lastPixelY >> 3;
        if(redrawAll)
        {
            drawTiles(k, l, k + 18, l + 21);
            redrawAll = false;
        } else
        {
            // The tile origin is the same as last frame, so nothing is repainted and
            // decorations are not redrawn either.
            if(k == lastTileX && l == lastTileY)
            {
                lastTileX = k;
                lastTileY = l;
                lastPixelX = x;
                lastPixelY = y;
                return;
            }
            // The first frame after a reset (lastTileX and lastTileY both -1) or a move of a whole
            // buffer or more repaints everything.
            if(lastTileX == -1 && lastTileY == -1 || Math.abs(k - i1) >= 18 || Math.abs(l - j1) >= 21)
            {
                drawTiles(k, l, k + 18, l + 21);
            } else
            {
                // redraw only the newly exposed column strip and row strip
                int k1 = x >= lastPixelX ? i1 : k;
                int l1 = y >= lastPixelY ? j1 : l;
                int i2 = (k + i1) - k1;
                int j2 = (l + j1) - l1;
                int k2 = lastPixelX < x ? k1 + 18 : k1;
                int l2 = (k2 - k1) + i2;
                // If the view moved in pixels but not in tile columns, the column range would be
                // empty; it is widened by one column on the side the view moves toward. The row
                // range below gets the same treatment.
                if(k2 == l2)
                    if(x > lastPixelX)
                        k2--;
                    else
                    if(x < lastPixelX)
                        l2++;
                int i3 = lastPixelY <= y ? j2 : l1;
                drawTiles(k2, i3, l2, i3 + 21);
                int k3 = k1 + 18;
                int l3 = lastPixelY < y ? l1 + 21 : l1;
                int i4 = lastPixelY < y ? j2 + 21 : j2;
                if(l3 == i4)
                    if(y > lastPixelY)
                        l3--;
                    else
                    if(y < lastPixelY)
                        i4++;
                drawTiles(i2, l3, k3, i4);
            }
        }
        lastTileX = k;
        lastTileY = l;
        lastPixelX = x;
        lastPixelY = y;
        // Decorations are painted into the back buffer, not the screen, so they scroll with
        // the tiles. Only entries that setCamera marked visible (bit 0x100) are painted.
        for(int j4 = 0; j4 < decorCount; j4++)
        {
            if((decorData[j4 * 3] >> 8 & 1) != 1)
                continue;
            int k4 = decorData[j4 * 3 + 1];
            int l4 = decorData[j4 * 3 + 2];
            decorObject.sprite = spriteSheets[decorData[j4 * 3] >> 10 & 0xff];
            decorObject.play(decorData[j4 * 3] & 0xff, 16);
            if((decorData[j4 * 3] >> 9 & 1) == 1)
                decorObject.flags |= 1;
            else
                decorObject.flags &= -2;
            // Sheet 8 decorations use palette 1 from level index 6 on, and palette 0 before.
            if((decorData[j4 * 3] >> 10 & 0xff) == 8)
                decorObject.sprite.paletteIndex = levelIndex >= 6 ? 1 : 0;
            decorObject.sprite.forceDraw = true;
            decorObject.sprite.paintAnim(backGfx, decorObject.animation, decorObject.animStep, k4, l4, decorObject.flags, 0, 0);
            decorObject.sprite.forceDraw = false;
        }

    }

    /**
     * Draws one 8 x 8 cell: the background layer first, skipped under fullRedraw, then the
     * foreground over it. Each byte holds a tile index in bits 0 to 6, where 127 means empty, and
     * bit 7 selects the mirrored transform.
     */
    private static void drawTile(Graphics graphics, int cell, int x, int y)
    {
        if(bgTiles == null || fgTiles == null)
            return;
        if(!fullRedraw)
        {
            int j1 = bgTiles[cell] & 0x7f;
            int k2 = Sprite.normalFlip;
            if((bgTiles[cell] & 0x80) == 128)
                k2 = Sprite.mirrorFlip;
            if(j1 != 127 && bgImages[j1] != null)
                graphics.drawRegion(bgImages[j1], 0, 0, 8, 8, k2, x, y, Graphics.TOP | Graphics.LEFT);
        }
        int l = fgTiles[cell] & 0x7f;
        int l1 = Sprite.normalFlip;
        if((fgTiles[cell] & 0x80) == 128)
            l1 = Sprite.mirrorFlip;
        if(l != 127 && tileImages[l] != null)
            graphics.drawRegion(tileImages[l], 0, 0, 8, 8, l1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints tile columns left to right - 1 and rows top to bottom - 1 into the back buffer.
     * Columns are clipped to the map only when no scroll target is set. An empty range does
     * nothing. With fullRedraw the area is first cleared to black, in up to four rectangles where
     * it crosses the ring buffer's wrap seam.
     */
    private static void drawTiles(int left, int top, int right, int bottom)
    {
        if(scrollTarget == null && right > mapWidth)
            right = mapWidth;
        if(top < 0)
            top = 0;
        if(bottom > mapHeight)
            bottom = mapHeight;
        if(left == right || top == bottom)
            return;
        backGfx.setClip(0, 0, 144, 168);
        if(fullRedraw)
        {
            backGfx.setColor(0);
            int i1 = (left << 3) % 144;
            int j1 = (top << 3) % 168;
            int k1 = (right << 3) % 144;
            int l1 = (bottom << 3) % 168;
            // k1 <= i1 means the column span crosses the buffer's right seam and l1 <= j1 that the
            // row span crosses the bottom seam; each crossed axis splits the black fill into two
            // rectangles.
            if(k1 <= i1 && l1 <= j1)
            {
                backGfx.fillRect(i1, j1, 144 - i1, 168 - j1);
                backGfx.fillRect(0, 0, k1, l1);
                backGfx.fillRect(i1, 0, 144 - i1, l1);
                backGfx.fillRect(0, j1, k1, 168 - j1);
            } else
            if(k1 <= i1)
            {
                backGfx.fillRect(i1, j1, 144 - i1, l1 - j1);
                backGfx.fillRect(0, j1, k1, l1 - j1);
            } else
            if(l1 <= j1)
            {
                backGfx.fillRect(i1, j1, k1 - i1, 168 - j1);
                backGfx.fillRect(i1, 0, k1 - i1, l1);
            } else
            {
                backGfx.fillRect(i1, j1, k1 - i1, l1 - j1);
            }
        }
        for(int k5 = left; k5 < right; k5++)
        {
            for(int i2 = top; i2 < bottom; i2++)
            {
                // Under wrap scrolling the map column wraps as in tileAt, while the buffer
                // position still uses the unwrapped column so the ring buffer stays consistent
                // with drawBackBuffer.
                int i4 = k5;
                if(scrollTarget != null)
                    if(k5 > scrollMaxX)
                        i4 = scrollMinX + (k5 - scrollMinX) % (scrollMaxX - scrollMinX);
                    else
                    if(k5 < scrollMinX)
                        i4 = scrollMaxX - (scrollMinX - k5) % (scrollMaxX - scrollMinX);
                int l4 = i4 + i2 * mapWidth;
                int k4 = (k5 << 3) % 144;
                int l3 = (i2 << 3) % 168;
                drawTile(backGfx, l4, k4, l3);
            }

        }

    }

    /**
     * Copies the ring buffer to the screen at y 16 as four blits, splitting the buffer at the view
     * origin modulo its size. Example: view x 150 gives i 6, so buffer column 6 appears at screen
     * x 0 and columns 0 to 5 follow from screen x 138, beyond the 132 px clip.
     */
    private static void drawBackBuffer()
    {
        int i = -(camPosX >> 8) % 144;
        int j = -(camPosY >> 8) % 168;
        int k = 144 - i;
        int l = 144 - k;
        int i1 = 168 - j;
        int j1 = 168 - i1;
        blit(0, 16, k, i1, -i, 16 - j);
        blit(k, 16, l, i1, k, 16 - j);
        blit(0, 16 + i1, k, j1, -i, 16 + i1);
        blit(k, 16 + i1, l, j1, k, 16 + i1);
    }

    /**
     * Draws the back buffer at (imageX, imageY), clipped to both the given rectangle and the play-area
     * clip from setClipRect.
     */
    private static void blit(int x, int y, int width, int height, int imageX, int imageY)
    {
        if(x < clipX)
        {
            width = (width + x) - clipX;
            x = clipX;
        }
        if(y < clipY)
        {
            height = (height + y) - clipY;
            y = clipY;
        }
        if(x + width > clipX + clipW)
            width = (clipX + clipW) - x;
        if(y + height > clipY + clipH)
            height = (clipY + clipH) - y;
        gfx.setClip(x, y, width, height);
        gfx.drawImage(backBuffer, imageX, imageY, 0);
    }

    /**
     * Starts script number script; from then on drawGame hands every frame to stepScript until
     * endScript clears transitioning.
     */
    private static void startTransition(int script, boolean looping)
    {
        // looping true loops the script until something ends it and uses the letterboxed clip
        // (transitionTimer 0). Otherwise the script runs once.
        transitioning = true;
        if(looping)
        {
            loopScript = true;
            transitionTimer = 0;
        } else
        {
            loopScript = false;
            transitionTimer = 21;
        }
        initScript(script);
        // Script 0 takes its first step at once, in the frame that started it.
        if(script == 0)
            stepScript();
    }

    /**
     * Finds the script numbered script in scriptData. Starting at byte 1, each script begins with
     * a little-endian length. A positive length is followed by a loop offset and that many body
     * bytes; a length of 0 or less is followed by nothing and gives an empty script. Afterwards
     * scriptPtr and scriptStart point at the body, scriptEnd just past it, and scriptLoop is an
     * absolute offset or negative.
     */
    private static void initScript(int script)
    {
        scriptStep = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptData, scriptStart);
        // Example: for script 1, when script 0 has length 6, the start moves from 1 to 11 (2
        // length bytes, 2 loop bytes, 6 body bytes).
        for(; scriptStep < script; scriptEnd = readShort(scriptData, scriptStart))
        {
            scriptStep++;
            if(scriptEnd > 0)
                scriptStart += 4 + scriptEnd;
            else
                scriptStart += 2;
        }

        scriptStart += 2;
        if(scriptEnd > 0)
        {
            scriptLoop = readShort(scriptData, scriptStart);
            scriptStart += 2;
            // The loop offset is stored relative to the body start and becomes absolute here; a
            // negative one stays negative.
            if(scriptLoop >= 0)
                scriptLoop += scriptStart;
        }
        scriptEnd += scriptStart;
        scriptPtr = scriptStart;
        scriptOps = 0;
        scriptWait = 0;
        // The script camera starts at the current view, rounded down to a whole pixel.
        animCamX = camPosX & 0xffffff00;
        animCamY = camPosY & 0xffffff00;
        animTargetX = 0;
        animTargetY = 0;
        animFrames = 0;
    }

    /**
     * Acts only while a transition runs. Keys are cleared so the key that ended the script does
     * nothing else, the script objects are dropped, the view returns to the gameplay camera
     * target, and lastTileX and lastTileY of -1 make the next drawMap repaint the whole buffer.
     */
    private static void endScript()
    {
        if(!transitioning)
            return;
        clearKeys();
        transitioning = false;
        loopScript = false;
        slideBusy = false;
        for(int i = 0; i < 30; i++)
            tmpObjects[i] = null;

        camPosX = camX;
        camPosY = camY;
        lastTileX = -1;
        lastTileY = -1;
        shakeAmount = 0;
    }

    /**
     * One script frame. While the slide bars move, nothing else runs. Holding 5 (key bit 0x20) in
     * a non-looping script that has started jumps to its loop point or, without one, ends it. Then
     * the script camera moves one frame toward its target, script objects without flag 0x20000000
     * animate, and runScript reads opcodes.
     */
    private static void stepScript()
    {
        if(slideBusy)
            return;
        if(!loopScript && scriptPtr > scriptStart && (prevKeys & 0x20) != 0)
            if(scriptLoop < 0)
            {
                endScript();
                return;
            } else
            if(scriptPtr < scriptLoop)
            {
                scriptPtr = scriptLoop;
                scriptWait = 0;
            }
        if(animFrames > 0)
        {
            // Linear easing: each frame covers 1/animFrames of the remaining gap, so a move of
            // 2560 over 4 frames steps 640 each time.
            animCamX = (((animFrames - 1) * animCamX + animTargetX) / animFrames);
            animCamY = (((animFrames - 1) * animCamY + animTargetY) / animFrames);
            animFrames--;
        }
        for(int i = 0; i < 30; i++)
        {
            GameObject object;
            if(tmpObjects[i] == null || ((object = tmpObjects[i]).flags & 0x20000000) != 0)
                continue;
            object.animate();
        }

        runScript();
    }

    private static void runScript()
    {
        // Reads opcodes until a wait, the end of a non-looping script, or scriptPtr landing
        // exactly on scriptEnd; in the last case the end is handled on the next call.
        do
        {
            // A pending wait uses up this frame and reads nothing.
            if(scriptWait > 0)
            {
                scriptWait--;
                return;
            }
            // At the end a looping script restarts its body on the next frame; otherwise the
            // transition ends.
            if(scriptPtr >= scriptEnd)
            {
                if(loopScript)
                {
                    scriptPtr = scriptStart;
                    scriptOps = 0;
                    scriptWait = 0;
                    return;
                }
                endScript();
                return;
            }
            byte opcode = scriptData[scriptPtr++];
            scriptOps++;
            // Unknown opcodes take no operands, so the byte after one is read as the next opcode.
            switch(opcode)
            {
            // Operands: x and y shorts in map pixels and a tick byte. The target is their negated
            // 8.8 value; 0 ticks jumps at once, otherwise stepScript moves there over that many
            // frames.
            case 11:
            {
                short x = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                short y = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                int ticks = scriptData[scriptPtr++] & 0xff;
                animTargetX = -(x << 8);
                animTargetY = -(y << 8);
                if(ticks == 0)
                {
                    animCamX = animTargetX;
                    animCamY = animTargetY;
                }
                animFrames = ticks;
                break;
            }

            // Operand bytes: slot, one unused byte, sheet, x and y shorts, and one more unused
            // byte. The new object gets flag 0x8000000 and exists only in tmpObjects.
            case 21:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                scriptPtr++;
                int sheet = scriptData[scriptPtr++] & 0xff;
                short x = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                short y = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                scriptPtr++;
                tmpObjects[slot] = new GameObject();
                tmpObjects[slot].slot = -1;
                tmpObjects[slot].setup(0, sheet, x, y);
                tmpObjects[slot].flags |= 0x8000000;
                break;
            }

            case 22:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                tmpObjects[slot] = null;
                break;
            }

            // Flag bits are a little-endian 32-bit operand, ORed in here and cleared by opcode 24.
            case 23:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int bits = readInt(scriptData, scriptPtr);
                scriptPtr += 4;
                tmpObjects[slot].flags |= bits;
                break;
            }

            case 24:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int bits = readInt(scriptData, scriptPtr);
                scriptPtr += 4;
                tmpObjects[slot].flags &= ~bits;
                break;
            }

            // 255 stands for -1. When both are -1, moveMode goes back to 0; otherwise the given
            // animation and frame are fixed and moveMode is -1.
            case 25:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int anim;
                if((anim = scriptData[scriptPtr++] & 0xff) == 255)
                    anim = -1;
                int frame;
                if((frame = scriptData[scriptPtr++] & 0xff) == 255)
                    frame = -1;
                if(anim < 0 && frame < 0)
                {
                    tmpObjects[slot].moveMode = 0;
                    break;
                }
                tmpObjects[slot].animation = anim;
                tmpObjects[slot].animStep = frame;
                tmpObjects[slot].moveMode = -1;
                break;
            }

            case 26:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int anim = scriptData[scriptPtr++] & 0xff;
                tmpObjects[slot].play(anim, 0);
                break;
            }

            case 29:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                tmpObjects[slot].resetAnim();
                break;
            }

            case 30:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                short x = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                short y = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                tmpObjects[slot].posX = x << 8;
                tmpObjects[slot].posY = y << 8;
                break;
            }

            // Speeds are whole pixels, stored as 8.8 velocity.
            case 31:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                short speedX = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                short speedY = readShort(scriptData, scriptPtr);
                scriptPtr += 2;
                tmpObjects[slot].velX = speedX << 8;
                tmpObjects[slot].velY = speedY << 8;
                break;
            }

            case 33:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int palette = scriptData[scriptPtr++] & 0xff;
                tmpObjects[slot].sprite.paletteIndex = palette;
                break;
            }

            // Puts a live level object into the slot so the script can drive it, or null when no
            // object has the tag.
            case 34:
            {
                int slot = scriptData[scriptPtr++] & 0xff;
                int tag = scriptData[scriptPtr++] & 0xff;
                tmpObjects[slot] = findByTag(tag);
                break;
            }

            // Stops reading: a wait of 3 returns now and on the next two frames, and reading
            // resumes on the third frame after.
            case 42:
            {
                scriptWait = scriptData[scriptPtr++] & 0xff;
                break;
            }

            case 43:
                handleEvent(scriptData[scriptPtr++] & 0xff, scriptData[scriptPtr++] & 0xff);
                break;

            // A first operand of 0 slides the bars in, anything else out; the second is the target
            // bar height in pixels.
            case 46:
                slideIn = (scriptData[scriptPtr++] & 0xff) == 0;
                slideTarget = scriptData[scriptPtr++] & 0xff;
                break;

            default:
                break;
            }
        } while(scriptPtr != scriptEnd);
    }

    /**
     * Draws script objects in slot order with a 16 px margin; an exception stops the rest of the
     * list for this frame.
     */
    private static void drawTransitionObjects()
    {
        try
        {
            for(int i = 0; i < 30; i++)
                if(tmpObjects[i] != null && tmpObjects[i].inCamera(4096, 4096))
                    tmpObjects[i].draw(gfx);

        }
        catch(Exception exception) { }
    }

    /**
     * Moves the bars one 32 px step per frame: in while slideOffset * 32 is below slideTarget, out
     * until 0. slideBusy makes stepScript wait until they stop. Example: target 64 takes two
     * frames and ends at offset 2, a 64 px bottom bar.
     */
    private static void drawSlide()
    {
        gfx.setClip(0, 0, 132, 176);
        slideBusy = false;
        if(slideIn)
        {
            if(slideOffset * 32 < slideTarget)
            {
                slideOffset++;
                slideBusy = true;
            }
        } else
        if(slideOffset > 0)
        {
            slideOffset--;
            slideBusy = true;
        }
        int i = slideOffset * 32;
        if(slideOffset > 0)
        {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 36);
            gfx.fillRect(0, 156, 132, i);
            gfx.setColor(0xff84c300);
            gfx.drawLine(0, 36, 132, 36);
            gfx.drawLine(0, 156, 132, 156);
            drawText(gfx, stringAt(51), 66, 21, Graphics.HCENTER | Graphics.TOP, 0, 0);
        }
    }

    /**
     * Event 251 chains to script arg; other ids do nothing here.
     */
    public static void handleEvent(int event, int arg)
    {
        if(event == 251)
            startTransition(arg, false);
    }

    /**
     * Switches menu layout and cursor. Leaving mode 0 or 3 stores their cursor in modePending, and
     * entering 0 or 3 from another mode restores it, so the main and pause menus remember their
     * place. Mode 7 starts on the current difficulty, coming from mode 8 starts at 3, and mode 5
     * at 2.
     */
    public static void setMode(int mode, int cursor)
    {
        if(modeId == 0 || modeId == 3)
            modePending = menuCursor;
        else
        if(mode == 0 || mode == 3)
            cursor = modePending;
        if(mode == 7)
            cursor = difficulty + 1;
        if(modeId == 8)
            cursor = 3;
        if(mode == 5)
            cursor = 2;
        modeId = mode;
        menuLayout = menuLayouts[mode];
        menuCursor = cursor;
        stepCount = 0;
    }

    /**
     * Fills with the bottom colour first, then k mirrored bands of band px around y 88. Example:
     * band 2 and height 117 give bands 0 to 29, covering y 28 to 148.
     */
    private static void drawGradient(int band, int top[], int bottom[], int height)
    {
        int k = (height / 2) / band;
        gfx.setColor(bottom[0], bottom[1], bottom[2]);
        gfx.fillRect(0, 0, 132, 176);
        for(int l = 0; l <= k; l++)
        {
            gfx.setColor(top[0] + ((bottom[0] - top[0]) * l) / k, top[1] + ((bottom[1] - top[1]) * l) / k, top[2] + ((bottom[2] - top[2]) * l) / k);
            gfx.fillRect(0, 88 - (l + 1) * band, 132, band);
            gfx.fillRect(0, 88 + l * band, 132, band);
        }

    }

    /**
     * Menu screen for state 5: black background, plus the backdrop and strip images except in
     * modes 8, 5, 9, 10 and 13 (mode 2 shows no strip), then the menu and its input for the
     * current modeId.
     */
    private static void drawSelect()
    {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
        if(modeId != 8 && modeId != 5 && modeId != 9 && modeId != 10 && modeId != 13)
        {
            try
            {
                if(backdropImage == null)
                    backdropImage = Image.createImage("/sp");
                if(stripImage == null)
                    stripImage = Image.createImage("/cp");
            }
            catch(Exception exception) { }
            gfx.drawImage(backdropImage, 0, 0, 0);
            if(modeId != 2)
                gfx.drawImage(stripImage, 35, 164, 0);
        }
        drawMenu(false);
        handleInput();
        stepCount++;
    }

    /**
     * overGame true draws the list over the paused game. Single-item modes show one item with arrows;
     * list modes show every item 16 px apart and highlight the cursor.
     */
    private static void drawMenu(boolean overGame)
    {
        // Mode 2 leaves out the title unless drawn over the game; mode 5 puts it at y 68.
        if(modeId != 2 || overGame)
            drawText(gfx, menuString(menuLayout[0]), 66, modeId != 5 ? 15 : 68, Graphics.HCENTER | Graphics.TOP, 0, 0);
        // Modes 10 and 13 show wrapped text instead of items.
        if(modeId == 10)
        {
            drawWrapped(gfx, menuString(menuLayout[1]), 5, 58, 12, 18, Graphics.VCENTER | Graphics.LEFT, 0, 0);
            drawWrapped(gfx, menuString(menuLayout[2]), 5, 117, 12, 18, Graphics.VCENTER | Graphics.LEFT, 0, 0);
        } else
        if(modeId == 13)
            drawWrapped(gfx, menuString(menuLayout[1]), 66, 88, 12, 18, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
        else
        if(modeId != 3 && modeId != 8 && modeId != 5 && modeId != 9 && !overGame)
        {
            int j;
            // Item 86 uses palette 1; while not unlocked, a 22 px icon blinks to its right on 3 of
            // every 6 frames and the text is shifted 11 px left to keep both centred.
            if(menuLayout[menuCursor] == 86)
            {
                int i = unlocked ? 0 : 22;
                drawText(gfx, menuString(menuLayout[menuCursor]), (132 - i) >> 1, 147, Graphics.HCENTER | Graphics.TOP, 0, menuLayout[menuCursor] != 86 ? 0 : 1);
                j = textWidth;
                if(!unlocked)
                {
                    if(stepCount % 6 < 3)
                        spriteSheets[40].paint(gfx, 20, 66 + textWidth / 2 - 11 + 3, 147, 0, 0, 0);
                    j += 22;
                }
            } else
            {
                drawText(gfx, menuString(menuLayout[menuCursor]), 66, 147, Graphics.HCENTER | Graphics.TOP, 0, menuLayout[menuCursor] != 86 ? 0 : 1);
                j = textWidth;
            }
            // Side arrows show when the layout has two or more items, except in level select with
            // only one open level.
            if(menuLayout.length > 4 && (modeId != 1 || maxLevel != 1))
            {
                spriteSets[0].paint(gfx, 78 + stepCount % 2, 66 - j / 2 - 5, 147, 0, 0, 0);
                spriteSets[0].paint(gfx, 80 + stepCount % 2, 66 + j / 2 + 5, 147, 0, 0, 0);
            }
        } else
        {
            for(int k = 1; k < menuLayout.length - 2; k++)
            {
                // List rows are 16 px apart from a base of 68 in mode 5, 35 in mode 2, 60 in mode
                // 11 and 30 otherwise; the cursor row uses palette 1.
                drawText(gfx, menuString(menuLayout[k]), 66, (modeId != 5 ? modeId != 2 ? modeId != 11 ? 30 : 60 : 35 : 68) + k * 16, Graphics.HCENTER | Graphics.TOP, 0, k != menuCursor ? 0 : 1);
                if(modeId == 5 && k == menuCursor)
                {
                    spriteSets[0].paint(gfx, 80, 66 - textWidth / 2 - 10, 68 + k * 16, 0, 0, 0);
                    spriteSets[0].paint(gfx, 78, 66 + textWidth / 2 + 10, 68 + k * 16, 0, 0, 0);
                }
            }

        }
        softKeys(menuLayout[menuLayout.length - 2], menuLayout[menuLayout.length - 1]);
    }

    /**
     * Draws the left and right soft-key labels in the bottom corners: -1 draws nothing, 42 and 43
     * use icons from sheet 40, and 75 is hidden when noLinks reports nothing to link to.
     */
    private static void softKeys(int left, int right)
    {
        if(left != 75 || !noLinks())
            if(left == 42)
                spriteSheets[40].paint(gfx, 16, 2, 174, 0, 0, 0);
            else
            if(left == 43)
                spriteSheets[40].paint(gfx, 17, 2, 174, 0, 0, 0);
            else
            if(left != -1)
                drawText(gfx, menuString(left), 2, 174, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
        if(right != 75 || !noLinks())
            if(right == 42)
                spriteSheets[40].paint(gfx, 16, 120, 174, 0, 0, 0);
            else
            if(right == 43)
                spriteSheets[40].paint(gfx, 17, 120, 174, 0, 0, 0);
            else
            if(right != -1)
                drawText(gfx, menuString(right), 130, 174, Graphics.BOTTOM | Graphics.RIGHT, 0, 0);
    }

    private static void handleInput()
    {
        if(modeId == 0)
        {
            // key sequence on the main menu toggles all levels
            if((pressedKeys & keyBits[keyIndex]) != 0)
            {
                // Advances only on the expected key, and any other key starts over. After the
                // fourth key allLevelsOpen flips; turning it off reloads maxLevel from the record
                // store.
                if(keyIndex++ > 2)
                {
                    allLevelsOpen = !allLevelsOpen;
                    keyIndex = 0;
                    if(allLevelsOpen)
                        maxLevel = 8;
                    else
                        saveOrLoad(false);
                }
            } else
            if(pressedKeys != 0)
                keyIndex = 0;
        }
        // Back moves the cursor up, skipping main-menu item 3 when there are no links and item 2
        // while only one level is open; the cursor wraps within 1 to menuLayout.length - 3.
        if((pressedKeys & 0x1414) != 0)
        {
            menuCursor--;
            // Level select (mode 1) wraps within the unlocked levels unless allLevelsOpen is on.
            if(modeId == 1 && !allLevelsOpen && menuCursor <= 0)
                menuCursor = maxLevel;
            if(modeId == 0 && menuCursor == 3 && noLinks())
                menuCursor--;
            if(modeId == 0 && maxLevel == 1 && menuCursor == 2)
                menuCursor--;
            if(menuCursor <= 0)
                menuCursor = menuLayout.length - 3;
        } else
        if((pressedKeys & 0x2940) != 0)
        {
            menuCursor++;
            if(modeId == 1 && !allLevelsOpen && menuCursor > maxLevel)
                menuCursor = 1;
            if(modeId == 0 && maxLevel == 1 && menuCursor == 2)
                menuCursor++;
            if(modeId == 0 && menuCursor == 3 && noLinks())
                menuCursor++;
            if(menuCursor > menuLayout.length - 3)
                menuCursor = 1;
        } else
        if((pressedKeys & 0x8000) != 0)
        {
            // Each soft key runs the last two layout values, except 50, which does nothing.
            if(menuLayout[menuLayout.length - 2] != 50)
                handleAction(menuLayout[menuLayout.length - 2]);
        } else
        if((pressedKeys & 0x10000) != 0)
        {
            if(menuLayout[menuLayout.length - 1] != 50)
                handleAction(menuLayout[menuLayout.length - 1]);
        } else
        if((pressedKeys & 0x4020) != 0)
            handleAction(menuLayout[menuCursor]);
    }

    /**
     * Dispatches a menu id. Ids with bit 0x10000 set do nothing; the rest switch on the low 16
     * bits. Most cases change mode with setMode or screen with setState, and settings toggles are
     * saved at once.
     */
    private static void handleAction(int action)
    {
        if((action & 0x10000) != 0)
            return;
        int j = action & 0xffff;
        switch(j)
        {
        case 1:
            setMode(7, 1);
            return;

        case 2:
            setMode(2, 1);
            return;

        case 4:
            setMode(13, 1);
            return;

        case 5:
            setState(10);
            setPromptCount();
            return;

        case 6:
            setMode(4, 1);
            return;

        case 7:
            setState(14);
            setPromptCount();
            return;

        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            // Level items 8 to 15 load level index j - 7, so 8 loads index 1; level index 0 is
            // entered through the prompt of action 7.
            pendingLevel = j - 7;
            GameObject.clearState();
            setState(6);
            return;

        case 16:
            // Continue loads the level recorded by completeLevel.
            pendingLevel = levelReached;
            GameObject.clearState();
            setState(6);
            return;

        case 18:
            soundOn = !soundOn;
            if(!soundOn)
                stopAudio();
            stepCount = 0;
            saveOrLoad(true);
            return;

        case 20:
            vibrateOn = !vibrateOn;
            vibrate(700);
            stepCount = 0;
            saveOrLoad(true);
            return;

        case 23:
            setState(8);
            stepCount = 0;
            return;

        case 24:
            setMode(12, 1);
            return;

        case 25:
            setMode(6, 1);
            stepCount = 0;
            return;

        case 27:
            setState(0);
            return;

        case 28:
        case 31:
            if(state == 9)
            {
                setMode(3, 1);
                stepCount = 0;
                return;
            } else
            {
                setMode(0, 1);
                return;
            }

        case 30:
            setState(5);
            setMode(0, 1);
            GameObject.saveState();
            playSound(5);
            return;

        case 33:
        {
            // Restart: saved lives and checkpoint are kept across clearState and restored after
            // the level restarts in place; lives come back only when the saved count is non-zero.
            int k = GameObject.savedLives;
            int l = GameObject.savedCheckpoint;
            GameObject.clearState();
            startLevelAll();
            GameObject.savedLives = k;
            if(GameObject.savedLives != 0)
                GameObject.lives = GameObject.savedLives;
            GameObject.savedCheckpoint = l;
            return;
        }

        case 34:
            setMode(3, 1);
            stepCount = 0;
            return;

        // 36 turns sound on and goes through state 17, which saves and then shows the title; 37
        // saves with sound off and shows the title directly.
        case 36:
        case 37:
            soundOn = j == 36;
            if(soundOn)
            {
                playSound(5);
                setState(17);
            } else
            {
                saveOrLoad(true);
                setState(4);
            }
            stepCount = 0;
            return;

        case 39:
        case 40:
        case 41:
            // Difficulty becomes 0 to 2, is saved, and level select follows.
            difficulty = j - 39;
            saveOrLoad(true);
            setMode(1, 1);
            return;

        // The back key: level select returns to difficulty, difficulty to the main menu, the pause
        // menu resumes play, and modes 2 and 13 return to the pause or main menu they came from;
        // other modes ignore it.
        case 42:
            if(modeId == 1)
            {
                setMode(7, 1);
                return;
            }
            if(modeId == 7)
            {
                setMode(0, 1);
                return;
            }
            if(modeId == 3)
            {
                setState(8);
                stepCount = 0;
                return;
            }
            if(modeId != 2 && modeId != 13)
                break;
            if(state == 9)
            {
                setMode(3, 1);
                stepCount = 0;
                return;
            } else
            {
                setMode(0, 1);
                return;
            }

        // 43 and 44 act on the highlighted item.
        case 43:
        case 44:
            handleAction(menuLayout[menuCursor]);
            return;

        case 67:
            setMode(8, 1);
            return;

        case 69:
            stopAudio();
            GameObject.clearState();
            pendingLevel = levelIndex + 1;
            // Object state is saved for the next level only when difficulty is not 0.
            if(difficulty != 0)
                GameObject.saveState();
            setState(6);
            return;

        case 70:
            setState(5);
            setMode(0, 1);
            GameObject.saveState();
            playSound(5);
            break;

        case 71:
        case 72:
        case 74:
            GameObject.saveState();
            setMode(0, 1);
            playSound(5);
            return;

        // Opens the link pages only when there is something to link to; entering sets unlocked and
        // saves it.
        case 75:
        case 86:
            if(!noLinks())
            {
                setState(16);
                GameObject.saveState();
                unlocked = true;
                saveOrLoad(true);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Wraps the text for state 10 (string 77) or state 14 (string 76) at 18 characters into
     * lineOffsets and starts scrolling from y 116.
     */
    private static void setPromptCount()
    {
        if(state == 10)
            promptCount = splitLines(menuString(77), 0, 18);
        else
        if(state == 14)
            promptCount = splitLines(menuString(76), 0, 18);
        promptY = 116;
    }

    /**
     * Scrolls wrapped text up 2 px per frame inside y 30 to 146, drawing only lines between y 20
     * and 126 at 15 px spacing. When the last line has gone, state 10 starts again and state 14
     * loads level 0; in state 14 select or the right soft key also loads it, and in state 10 the
     * left soft key returns to the menu.
     */
    private static void drawPrompt()
    {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
        gfx.setClip(0, 30, 132, 116);
        for(int i = 0; i < promptCount; i++)
            if(promptY + 15 * i > 20 && promptY + 15 * i < 126)
                if(state == 10)
                    drawText(gfx, menuString(77), lineOffsets[i] + 1, lineOffsets[i + 1], 66, promptY + 15 * i, Graphics.HCENTER | Graphics.TOP, 0, 0);
                else
                    drawText(gfx, menuString(76), lineOffsets[i] + 1, lineOffsets[i + 1], 5, promptY + 15 * i, Graphics.TOP | Graphics.LEFT, 0, 0);

        promptY -= 2;
        if(promptY + promptCount * 15 < 20)
            if(state == 10)
            {
                promptY = 116;
            } else
            {
                pendingLevel = 0;
                GameObject.clearState();
                setState(6);
            }
        gfx.setClip(0, 161, 132, 15);
        if(state == 10)
        {
            softKeys(42, -1);
            if((pressedKeys & 0x8000) != 0)
            {
                setMode(0, menuCursor);
                setState(5);
            }
        } else
        {
            softKeys(-1, 45);
            if((pressedKeys & 0x14020) != 0)
            {
                pendingLevel = 0;
                GameObject.clearState();
                setState(6);
            }
        }
    }

    /**
     * Title for state 4: the prompt text blinks on 5 of every 10 frames. Any key opens the menus
     * with the main-menu cursor on item 2 once more than one level is open, because setMode
     * restores it from modePending set just before.
     */
    private static void drawTitleScreen()
    {
        gfx.setClip(0, 0, 132, 176);
        try
        {
            if(backdropImage == null)
                backdropImage = Image.createImage("/sp");
            if(stripImage == null)
                stripImage = Image.createImage("/cp");
        }
        catch(Exception exception) { }
        gfx.drawImage(backdropImage, 0, 0, 0);
        gfx.drawImage(stripImage, 35, 164, 0);
        if(stepCount % 10 < 5)
            drawText(gfx, stringAt(52), 66, 147, Graphics.HCENTER | Graphics.TOP, 0, 0);
        stepCount++;
        if(pressedKeys != 0)
        {
            setState(5);
            modePending = maxLevel > 1 ? 2 : 1;
            setMode(0, 1);
        }
    }

    /**
     * Splash for state 1, paced by splashStep: frames 0 to 19 show image /u with string 84, frames
     * 20 to 39 string 85, and frame 40 drops the image and opens menu mode 5. pageIndex 1 restarts
     * paging after drawWrapped has advanced it.
     */
    private static void drawSplashScreen()
    {
        try
        {
            if(splashStep < 20)
            {
                if(splashStep == 0)
                    splashImage = Image.createImage("/u");
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 176);
                drawWrapped(gfx, stringAt(84), 66, 100, 12, 18, Graphics.HCENTER | Graphics.TOP, 0, 0);
                if(splashImage == null)
                    splashImage = Image.createImage("/u");
                gfx.drawImage(splashImage, 66, 15, Graphics.HCENTER | Graphics.TOP);
            } else
            if(splashStep >= 20 && splashStep < 40)
            {
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 176);
                drawWrapped(gfx, stringAt(85), 66, 88, 12, 18, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            } else
            if(splashStep == 40)
            {
                pageIndex = 1;
                splashImage = null;
                setState(5);
                setMode(5, 1);
            }
            splashStep++;
        }
        catch(Exception exception) { }
    }

    private static void clipTo(int x, int y, int width, int height)
    {
        gfx.setClip(x, y, width, height);
    }

    /**
     * Clears all three key masks so no press or hold carries over into the next screen.
     */
    private static void clearKeys()
    {
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Replaces heldKeys with the new key's bit, so only the latest key counts as held.
     */
    public final void keyPressed(int keyCode)
    {
        heldKeys = keyToBit(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
        heldKeys = keyToBit(keyCode);
    }

    /**
     * If render has already seen the key (it is in prevKeys), its bit is cleared at once;
     * otherwise the release waits in releasedKeys so the press still counts for one frame.
     */
    public final void keyReleased(int keyCode)
    {
        int j = keyToBit(keyCode);
        if((prevKeys & j) != 0)
            heldKeys &= ~j;
        else
            releasedKeys |= j;
    }

    // maps device key codes and game actions to key bits
    private static int keyToBit(int keyCode)
    {
        switch(keyCode)
        {
        // The game actions UP, LEFT, RIGHT and DOWN are taken as key codes too. Menus test
        // combined masks: 0x2040 right or 6, 0x1010 left or 4, 0x404 up or 2, 0x900 down or 8,
        // 0x4020 bit 16384 or 5. 0x8000 runs the left soft-key action and 0x10000 the right.
        case -62:
        case RIGHT:
            return 8192;

        case -61:
        case LEFT:
            return 4096;

        case -60:
        case DOWN:
            return 2048;

        case -59:
        case UP:
            return 1024;

        case -26:
        case 20:
            return 16384;

        case -4:
        case 22:
            return 0x10000;

        case -1:
        case 21:
            return 32768;

        case KEY_POUND:
            return 0x80000;

        case KEY_STAR:
            return 0x40000;

        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        default:
            return 0;
        }
    }

    /**
     * Thin wrappers over the GameLoop object created in the constructor.
     */
    private static void startAudio()
    {
        loop.initSounds();
    }

    public static void playSound(int sound)
    {
        loop.play(sound);
    }

    private static void stopAudio()
    {
        loop.stopSound();
    }

    /**
     * Parses the string table: 6 skipped header bytes, a big-endian short count, then that many
     * UTF strings. Then the MIDlet-Version property, with a space before it, is put into string 77
     * just before the '^' that follows "^VERS"; "^VERS^" becomes "^VERS", a space, the version and
     * "^".
     */
    private static void loadStrings(byte data[])
    {
        if(data == null)
            return;
        try
        {
            InputStream inputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.skip(6L);
            short count;
            strings = new String[count = datainputstream.readShort()];
            for(int i2 = 0; i2 < count; i2++)
                strings[i2] = datainputstream.readUTF();

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
        String version = GloftRRRA.midlet.getAppProperty("MIDlet-Version");
        String about = strings[77];
        int i = about.indexOf("^VERS") + 1;
        int j = about.indexOf('^', i);
        if(version != null)
            about = (new StringBuffer()).append(about.substring(0, j)).append(" ").append(version).append(about.substring(j)).toString();
        strings[77] = about;
    }

    /**
     * Ids 18 and 20 are setting toggles: they show their own string while the setting is on and
     * the next string while it is off.
     */
    private static String menuString(int id)
    {
        if(id == 18)
            return stringAt(soundOn ? id : id + 1);
        if(id == 20)
            return stringAt(vibrateOn ? id : id + 1);
        else
            return stringAt(id);
    }

    /**
     * Ids outside the table give an empty string.
     */
    private static String stringAt(int id)
    {
        if(id < 0 || id >= strings.length)
            return "";
        else
            return strings[id];
    }

    /**
     * Draws s from index start up to end with sprite font font in palette palette. The anchor takes
     * the bits RIGHT, HCENTER, BOTTOM and VCENTER of Graphics, otherwise left and top. A call draws
     * at most 75 characters, the size of glyphIds.
     */
    private static void drawText(Graphics graphics, String s, int start, int end, int x, int y, int anchor, int font, 
            int palette)
    {
        spriteSets[font].paletteIndex = palette;
        // First pass measures: each glyph adds its width (glyphTable entry k * 4 + 2) plus the
        // font's spacing, and a character missing from the charset adds 4 px. The total is also
        // left in textWidth for callers such as drawMenu.
        int l1 = 0;
        int i2 = spriteSets[font].frameTable[1];
        for(int j2 = start; j2 < end; j2++)
        {
            char c = s.charAt(j2);
            int k2;
            // Letters and digits are found by offset from their position in the charset string;
            // other characters are searched for, giving -1 when absent.
            if(c >= 'A' && c <= 'Z')
                k2 = c - 'A' + letterBase;
            else
            if(c >= '0' && c <= '9')
                k2 = (c - '0') + digitBase;
            else
                k2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf(c);
            glyphIds[j2 - start] = (short)k2;
            if(glyphIds[j2 - start] == -1)
                l1 += 4;
            else
                l1 += spriteSets[font].glyphTable[k2 * 4 + 2] + charSpacing[font];
        }

        textWidth = l1;
        if((anchor & Graphics.RIGHT) != 0)
            x -= l1;
        else
        if((anchor & Graphics.HCENTER) != 0)
            x -= l1 >> 1;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= i2;
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= i2 >> 1;
        for(int l2 = 0; l2 < end - start; l2++)
            if(glyphIds[l2] == -1)
                x += 4;
            else
            {
                spriteSets[font].paint(graphics, glyphIds[l2], x, y, 0, 0, 0);
                x += spriteSets[font].glyphTable[glyphIds[l2] * 4 + 2] + charSpacing[font];
            }

    }

    private static void drawText(Graphics graphics, String s, int x, int y, int anchor, int font, int palette)
    {
        drawText(graphics, s, 0, s.length(), x, y, anchor, font, palette);
    }

    /**
     * Wraps s into lines of about width characters, breaking at the last space. '^' forces a break,
     * and a word with no space before it is not split. lineOffsets[0] is -1, which assumes start is 0
     * as every caller passes. lineOffsets[n + 1] is the index of the character ending line n.
     * Example: "AB CD EF" with width 4 gives "AB CD" and "EF". Returns the line count, at most 99.
     */
    private static int splitLines(String s, int start, int width)
    {
        lineOffsets[0] = -1;
        int k = start;
        int l = s.length();
        int i1 = 0;
        int j3 = 0;
        do
        {
            if(k < l && s.charAt(k) != '^')
            {
                if(s.charAt(k) == ' ')
                    j3 = k;
                // Keeps going while the line is within width or no space has been seen on it;
                // otherwise backs up to the last space.
                if(k - start <= width || j3 == start)
                {
                    k++;
                    continue;
                }
                k = j3;
            }
            // Records where the line ends; scanning resumes after that character.
            lineOffsets[i1 + 1] = (short)k;
            i1++;
            if(k == l)
                return i1;
            k++;
            start = k;
            j3 = k;
        }
        while(true);
    }

    /**
     * Draws wrapped text split into pages that fit the 176 px screen: pages are lines * lineHeight
     * / 176 + 1, with lines per page rounded up. Only page pageIndex is drawn. Example: 20 lines
     * at 12 px give 240 / 176 + 1 = 2 pages of 10. On the splash screen pageIndex moves on at
     * fixed splashStep values spread over the 20 frames from step 20.
     */
    private static void drawWrapped(Graphics graphics, String s, int x, int y, int lineHeight, int width, int anchor, int font, 
            int palette)
    {
        int l1 = splitLines(s, 0, width);
        int i2 = (l1 * lineHeight) / 176 + 1;
        int j2 = l1 / i2 + (l1 % i2 != 0 ? 1 : 0);
        if(pageIndex <= i2)
        {
            int k2 = pageIndex != i2 ? j2 : l1 - (i2 - 1) * j2;
            if((anchor & Graphics.VCENTER) != 0)
                y -= (k2 * lineHeight) / 2;
            int l2 = Graphics.HCENTER;
            if((anchor & Graphics.LEFT) != 0)
                l2 = Graphics.LEFT;
            else
            if((anchor & Graphics.RIGHT) != 0)
                l2 = Graphics.RIGHT;
            for(int i3 = j2 * (pageIndex - 1); i3 < j2 * (pageIndex - 1) + k2; i3++)
                drawText(graphics, s, lineOffsets[i3] + 1, lineOffsets[i3 + 1], x, y + lineHeight * (i3 % j2), l2 | Graphics.TOP, font, palette);

            if(i2 > 1 && state == 1 && splashStep == 20 + (20 / i2) * pageIndex + 20 % i2)
                pageIndex++;
        }
    }

    /**
     * Keeps settings in the first record of store "R4": sound, vibration, difficulty, maxLevel,
     * levelReached and unlocked in bytes 0 to 5, with bytes 6 and 7 left at 0. Saving overwrites
     * that record or adds it; loading leaves the fields as they are when there is no record.
     * Errors are ignored and the store is closed either way.
     */
    private static void saveOrLoad(boolean save)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("R4", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if(save)
            {
                byte record[] = new byte[8];
                record[0] = (byte)(soundOn ? 1 : 0);
                record[1] = (byte)(vibrateOn ? 1 : 0);
                record[2] = (byte)difficulty;
                record[3] = (byte)maxLevel;
                record[4] = (byte)levelReached;
                record[5] = (byte)(unlocked ? 1 : 0);
                if(recordenumeration.hasNextElement())
                    recordstore.setRecord(recordenumeration.nextRecordId(), record, 0, record.length);
                else
                    recordstore.addRecord(record, 0, record.length);
            } else
            if(recordenumeration.hasNextElement())
            {
                byte record[] = recordstore.getRecord(recordenumeration.nextRecordId());
                soundOn = record[0] != 0;
                vibrateOn = record[1] != 0;
                difficulty = record[2];
                maxLevel = record[3];
                levelReached = record[4];
                unlocked = record[5] != 0;
            }
            recordenumeration.destroy();
        }
        catch(Exception exception) { }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Little-endian signed 16-bit value, as used by level records and scripts.
     */
    public static short readShort(byte data[], int offset)
    {
        return (short)((data[offset++] & 0xff) | ((data[offset] & 0xff) << 8));
    }

    /**
     * Little-endian 32-bit value.
     */
    public static int readInt(byte data[], int offset)
    {
        return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16) | ((data[offset] & 0xff) << 24);
    }

    /**
     * Pack layout: a little-endian 16-bit count, count little-endian 32-bit offsets, then the
     * data. Entry i spans offsets[i] to offsets[i + 1], so only count - 1 entries can be read.
     * cached true reads every entry into resourceCache and closes the stream; false keeps the stream
     * open so readResource reads forward. Failures are ignored and may leave the pack partly set
     * up.
     */
    public static void openResource(String name, boolean cached)
    {
        closeResource();
        resourceName = name;
        try
        {
            resourceStream = "a".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for(int i = 0; i < resourceCount; i++)
            {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            if(cached)
            {
                resourceCache = new byte[resourceCount][];
                DataInputStream datainputstream = new DataInputStream(resourceStream);
                // Entries are read back to back from the end of the offset table; entries of size
                // 0 stay null.
                for(int j = 0; j < resourceCount - 1; j++)
                {
                    int k = resourceOffsets[j + 1] - resourceOffsets[j];
                    if(k > 0)
                    {
                        resourceCache[j] = new byte[k];
                        datainputstream.readFully(resourceCache[j]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
            } else
            {
                // resumeIndex 0 means the stream stands at the start of entry 0's data.
                resumeIndex = 0;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * With nothing open it only resets the fields, so openResource can call it first every time.
     */
    public static void closeResource()
    {
        if(resourceStream != null)
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch(Exception exception) { }
        resourceName = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
    }

    /**
     * Clears one cached entry; out-of-range entries and streaming mode are ignored.
     */
    private static void dropCache(int entry)
    {
        if(entry < 0 || entry >= resourceCount - 1 || resourceCache == null)
            return;
        else
            resourceCache[entry] = null;
    }

    /**
     * Returns null for an index out of range or an empty entry. From the cache, copy true returns
     * a copy and false the cached array itself. In streaming mode entries must be requested in
     * ascending order; an earlier one returns null.
     */
    public static byte[] readResource(int entry, boolean copy)
    {
        if(entry < 0 || entry >= resourceCount - 1)
            return null;
        int j = resourceOffsets[entry + 1] - resourceOffsets[entry];
        if(j == 0)
            return null;
        if(resourceCache != null)
        {
            if(copy)
            {
                byte data[] = new byte[j];
                System.arraycopy(resourceCache[entry], 0, data, 0, j);
                return data;
            } else
            {
                return resourceCache[entry];
            }
        } else
        {
            byte data[] = null;
            try
            {
                if(entry < resumeIndex)
                    return null;
                // Skips from the current position, the start of entry resumeIndex, to the
                // requested entry.
                int k = resourceOffsets[entry] - resourceOffsets[resumeIndex];
                if(k > 0)
                    resourceStream.skip(k);
                data = new byte[j];
                (new DataInputStream(resourceStream)).readFully(data);
                resumeIndex = entry + 1;
            }
            catch(Exception exception) { }
            return data;
        }
    }

    /**
     * Particle effect over the play area. The flash object (sheet 36) and five sparks are created
     * on first use; an idle spark is spawned at a random point at most once every five frames, all
     * sparks update and draw, and the flash restarts with an animation from Particle.rand(13) when
     * it finishes.
     */
    private static void drawParticles(Graphics g)
    {
        if(g == null)
            g = gfx;
        if(Particle.flash == null)
        {
            Particle.flash = new GameObject();
            Particle.flash.sprite = spriteSheets[36];
        }
        if(Particle.sparks == null)
        {
            Particle.sparks = new Particle[5];
            for(int i = 0; i < 5; i++)
                Particle.sparks[i] = new Particle(i % 4);

        }
        int cx = (Particle.rand(1800) >> 2) + 150 + 1;
        int cy = (Particle.rand(64) >> 1) + 32 + 1;
        Particle.spawnTimer++;
        for(int i = 0; i < 5; i++)
        {
            if(Particle.sparks[i].idle && Particle.spawnTimer > 4)
            {
                Particle.sparks[i].spawn(cx, cy, Particle.rand(3) == 0);
                Particle.spawnTimer = 0;
            }
            Particle.sparks[i].update();
        }

        g.setClip(0, 0, 132, 160);
        Particle.flash.animate();
        if(Particle.flash.animDone)
        {
            Particle.flash.play(Particle.rand(13), 0);
        }
        for(int i = 0; i < 5; i++)
            Particle.sparks[i].draw(g);

    }

    /**
     * Only the flash is created again on the next drawParticles call; the sparks are kept.
     */
    public static void resetParticles()
    {
        Particle.flash = null;
    }

    /**
     * The one canvas, needed by the static gameLoop for repaint calls.
     */
    private static GameCanvas instance;
    public static Random random = new Random();
    public static Display display;
    /**
     * Current screen; render dispatches on it and gameLoop stops at 0.
     */
    public static int state;
    /**
     * Frame counter per screen, reset by setState and setMode; several screens treat 0 as their
     * first frame.
     */
    public static int stepCount;
    public static int frameCount;
    public static boolean paused;
    public static boolean painting;
    public static Sprite spriteSets[] = new Sprite[2];
    public static Sprite spriteSheets[];
    /**
     * Main-menu key sequence: the bits of keys 1, 3, 7 and 9, in that order.
     */
    public static final int keyBits[] = {
        2, 8, 128, 512
    };
    public static int keyIndex;
    public static boolean allLevelsOpen;
    /**
     * Number of open levels, counted from 1 up to 8.
     */
    public static int maxLevel = 1;
    public static int levelReached;
    public static GameLoop loop;
    private static boolean resumeNeeded;
    private static int resumeSound;
    private static String eventLog = "";
    public static Graphics gfx;
    public static boolean unlocked;
    public static Image linkImages[] = null;
    public static int linkPage = 0;
    public static int urlFlag = 0;
    public static int linkCount = 0;
    public static int animTick = 0;
    public static String appUrls[] = null;
    public static int selectedLink = 1;
    public static String storeUrls[] = null;
    public static int linkIndex[] = null;
    public static int menuTextIds[] = {
        91, 97, 98
    };
    public static int menuTitleIds[] = {
        87, 88, 89
    };
    /**
     * 1 marks a link page to skip: indexes 0 to 2 are the app pages, 3 the store page.
     */
    public static int menuDisabled[] = {
        0, 0, 0, 0
    };
    public static boolean showPageArrows = true;
    private static int gradTop[] = {
        0, 1, 250
    };
    private static int gradBottom[] = {
        0, 0, 1
    };
    private static int gradStep = 2;
    /**
     * 44 bands each side of y 88 at 2 px each.
     */
    private static int gradSteps = 88 / gradStep;
    /**
     * 70 objects for level entries and spawned records. objectSlots acts as a stack: indexes from
     * objectFree up to 69 are free, the ones below are in use.
     */
    public static GameObject objectPool[];
    public static int objectSlots[] = new int[70];
    public static int objectFree = 0;
    /**
     * 30 objects made at runtime, free when slot is -1.
     */
    public static GameObject dynamicPool[];
    /**
     * Objects controlled by scripts, by script slot.
     */
    public static GameObject tmpObjects[];
    public static GameObject objects[];
    public static int objectCount;
    public static GameObject camObjects[];
    public static int camObjectCount;
    public static int decorData[];
    public static int decorCount;
    public static GameObject decorObject;
    /**
     * Per level entry: the pool index while active, -1 while inactive, -9999 once released for
     * good.
     */
    public static int slotState[] = new int[512];
    public static int entryCount = 0;
    public static GameObject drawList[];
    public static int drawCount = 0;
    public static byte levelData[];
    public static short entryPos[];
    /**
     * Values of all level entries; entry n occupies entryIndex[n] up to entryIndex[n + 1].
     */
    public static int levelEntries[];
    public static short entryIndex[];
    public static GameObject scratchObject;
    public static int entryTop;
    public static int mapWidth;
    public static int mapHeight;
    public static short tileIndex[];
    public static byte bgTiles[];
    public static short tileAttr[];
    public static byte fgTiles[];
    /**
     * 2 bits per tile, 4 tiles per byte, rows of mapWidth tiles.
     */
    public static byte collisionMap[];
    public static Image tileImages[];
    public static Image bgImages[];
    public static int levelIndex;
    public static int tilesetId;
    public static int pendingLevel;
    public static byte levelHeaders[];
    public static byte entryTable[];
    public static byte spriteIndex[];
    public static int loadStep;
    public static Image loadingBar;
    public static Graphics loadingGfx;
    private static int loadBgTop[] = {
        0x45, 214, 0xae
    };
    private static int loadBgBottom[] = {
        0, 1, 21
    };
    /**
     * Hint string ids per level for load steps 0 and 40; -1 picks one of generalHintIds.
     */
    public static final int levelHintIds[][] = {
        {
            63, 53
        }, {
            -1, -1
        }, {
            55, 65
        }, {
            56, 62
        }, {
            57, 58
        }, {
            -1, -1
        }, {
            59, -1
        }, {
            60, -1
        }
    };
    public static final int generalHintIds[] = {
        54, 61, 62, 64
    };
    public static int hintId;
    /**
     * Pairs of (old value, cell) written by recordTile; undoTop points at the last word.
     */
    public static int undoStack[];
    public static int undoTop;
    public static String levelTitle;
    public static boolean resumeTitle;
    public static boolean scrollMode = true;
    /**
     * Camera target from updateCamera; camPosX and camPosY hold the drawn position. All four are
     * negated 8.8 pixels.
     */
    public static int camX;
    public static int camY;
    public static int camLimitX = 0;
    public static int camLimitY = 0;
    /**
     * Object whose box walls in the player and guides the camera; updateObjects does not park it
     * while it is out of range.
     */
    public static GameObject focusObject;
    public static GameObject scrollTarget;
    /**
     * Wrap range in tiles, set by setScrollTarget.
     */
    public static int scrollMinX;
    public static int scrollMinY;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int scrollOffX;
    public static int scrollOffY;
    public static boolean camIdle = false;
    public static int shakeAmount;
    public static boolean shakeVertical;
    /**
     * Play-area clip from setClipRect, used by blit.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static int camPosX;
    public static int camPosY;
    public static GameObject loaderObject;
    public static int scrollShift = 0;
    public static int progressMax = 0;
    public static int progressValue = 0;
    /**
     * Tile and pixel origin of the last drawMap call; -1 forces a full repaint.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastPixelY;
    public static int lastPixelX;
    /**
     * Created when the class loads; drawMap and drawTiles paint into it through backGfx.
     */
    public static Image backBuffer = Image.createImage(144, 168);
    public static Graphics backGfx = backBuffer.getGraphics();
    public static boolean redrawAll = false;
    public static boolean fullRedraw = false;
    public static byte scriptData[];
    public static boolean transitioning;
    /**
     * 0 for looping scripts, which makes setClipRect narrow the view; otherwise 21, or 9 when a
     * level start plays script 0.
     */
    public static int transitionTimer;
    public static int scriptStep;
    public static int scriptStart;
    public static int scriptLoop;
    public static int scriptEnd;
    public static int scriptPtr;
    public static int scriptOps;
    public static int scriptWait;
    public static boolean loopScript;
    /**
     * Script camera position and target, in the same negated 8.8 form as camPosX.
     */
    public static int animCamX;
    public static int animCamY;
    public static int animTargetX;
    public static int animTargetY;
    public static int animFrames;
    public static int slideTarget = 0;
    public static int slideOffset = 0;
    public static boolean slideIn = false;
    public static boolean slideBusy = false;
    /**
     * drawGame counts scriptDelay down and starts pendingScript when it goes below 0; -1 means
     * none.
     */
    public static int pendingScript;
    public static int scriptDelay;
    /**
     * -1 until the first setMode call.
     */
    public static int modeId = -1;
    public static int menuCursor;
    public static byte menuLayout[];
    /**
     * Each layout holds a title id, item ids, then the left and right soft-key ids. The same
     * values are string ids for menuString and action codes for handleAction, and 50 as a soft key
     * does nothing.
     */
    private static byte menuLayouts[][] = {
        {
            50, 1, 16, 86, 2, 4, 5, 6, 50, 43
        }, {
            50, 7, 8, 9, 10, 11, 12, 13, 14, 42, 
            43
        }, {
            2, 18, 20, 42, 44
        }, {
            50, 23, 2, 4, 24, 25, 6, 42, 43
        }, {
            50, 26, 28, 27
        }, {
            35, 36, 37, 50, 43
        }, {
            50, 29, 31, 30
        }, {
            50, 39, 40, 41, 42, 43
        }, {
            50, 50, 43
        }, {
            50, 71, 50, 43
        }, {
            50, 72, 73, 75, 74
        }, {
            71, 68, 70, 69
        }, {
            50, 32, 34, 33
        }, {
            50, 66, 42, 50
        }, {
            50, 94, 90, 92, 93, 42, 43
        }
    };
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    public static int difficulty = 1;
    public static int itemTotal;
    /**
     * Cursor that mode 0 or 3 gets back when re-entered; see setMode.
     */
    public static int modePending = 1;
    public static int promptCount = 0;
    public static int promptY = 0;
    private static Image backdropImage = null;
    private static Image stripImage = null;
    private static Image splashImage = null;
    private static int splashStep = 0;
    /**
     * heldKeys is what the key callbacks set, prevKeys last frame's held keys, pressedKeys the
     * keys newly pressed this frame, and releasedKeys releases that arrived before render saw the
     * press.
     */
    public static int prevKeys;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    private static String strings[];
    /**
     * Glyph positions of '0' and 'A' in the charset string, set in the static block.
     */
    public static final int digitBase;
    public static final int letterBase;
    /**
     * Glyph ids of the text being drawn, so one drawText call covers at most 75 characters.
     */
    public static short glyphIds[] = new short[75];
    public static final int charSpacing[] = {
        0, 0
    };
    public static int textWidth;
    /**
     * Line end offsets from splitLines; 100 entries allow at most 99 lines.
     */
    private static short lineOffsets[] = new short[100];
    /**
     * Page of wrapped text drawWrapped shows, counted from 1.
     */
    private static int pageIndex = 1;
    public static String resourceName;
    public static int resourceCount;
    /**
     * Next entry the open stream can read; earlier entries return null.
     */
    public static int resumeIndex;
    public static int resourceOffsets[];
    public static byte resourceCache[][];
    public static InputStream resourceStream;

    /**
     * Creates the object pools once, when the class loads; every object starts free with slot -1.
     */
    static 
    {
        objectPool = new GameObject[70];
        for(int i = 0; i < 70; i++)
        {
            objectPool[i] = new GameObject();
            objectPool[i].slot = -1;
        }

        dynamicPool = new GameObject[30];
        for(int i = 0; i < 30; i++)
        {
            dynamicPool[i] = new GameObject();
            dynamicPool[i].slot = -1;
        }

        tmpObjects = new GameObject[30];
        objects = new GameObject[20];
        camObjects = new GameObject[10];
        // entryPos holds two shorts for each of up to 512 entries, and entryIndex one start offset
        // per entry.
        entryPos = new short[1024];
        entryIndex = new short[512];
        scratchObject = new GameObject();
        entryTop = 0;
        digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf('0');
        letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf('A');
    }
}
