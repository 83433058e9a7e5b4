import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest
{
    /**
     * The start and the intro: each logo on its own, the one before freed, then the sound
     * question, which answers 5 (Yes) by turning the sound on and opening the main menu.
     */
    @Test
    public void logosShowInTurnThenTheSoundQuestionAnswersAKey() throws Exception
    {
        GameCanvas canvas = Emulator.launch();
        IntroScreen intro = (IntroScreen)Emulator.get(canvas, "splashScreen");
        boolean firstSeen = false;
        boolean secondSeen = false;
        // The logo held in Resources is the one on screen; once the second shows, the first is gone.
        while(Emulator.canvasState() != 4)
        {
            Object logo = intro.logo;
            if(intro.index == 0 && logo != null && logo == Resources.images.get("thq.png"))
                firstSeen = true;
            if(intro.index == 1)
                assertNull(Resources.images.get("thq.png"));
            if(intro.index == 1 && logo != null && logo == Resources.images.get("dreamworks.png"))
                secondSeen = true;
            Thread.sleep(5);
        }
        assertTrue(firstSeen && secondSeen);
        Emulator.waitForScreen(10);
        assertFalse(Resources.images.containsKey("dreamworks.png"));
        assertEquals("/menu.mid", ((String[])Emulator.get(SoundPlayer.class, "paths"))[0]);
        assertFalse(((Boolean)Emulator.get(SoundPlayer.class, "enabled")).booleanValue());

        Emulator.press(53);
        Emulator.waitForScreen(0);
        assertTrue(((Boolean)Emulator.get(SoundPlayer.class, "enabled")).booleanValue());
    }
}
