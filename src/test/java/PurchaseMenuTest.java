import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator (headless) with the SMS stand-in, then presses the game
 * screen's keys and the forms' commands as the phone's keys and soft keys would.
 */
public class PurchaseMenuTest
{
    static GameCanvas canvas;
    static PurchaseMenu menu;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        // The name's last four characters are V300, the modelSuffix the first test expects
        // PurchaseMenu to have taken.
        out.write("MIDlet-Name: \u53E3\u888B\u602A\u517D\u5927\u4E71\u6597V300\nMIDlet-1: Game,,GameMidlet\n".getBytes("UTF-8"));
        out.close();
        // The system class loader makes GameMidlet's statics, read below, the same ones the
        // running MIDlet sets; memory RMS starts each run with no saved game.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl", "SmsGateway",
            "--propertiesjad", jad.getPath(), "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        // Polls up to 20 seconds for startApp to create the canvas; a timeout leaves canvas null,
        // and the waitForCurrent below then fails.
        while(GameMidlet.canvas == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        canvas = GameMidlet.canvas;
        menu = canvas.purchaseMenu;
        waitForCurrent(canvas);
    }

    static void waitForCurrent(Displayable displayable) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        // setCurrent takes effect later, so this polls up to 10 seconds and then asserts, turning
        // a screen that never appears into a failure rather than a hang.
        while(GameMidlet.display.getCurrent() != displayable && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertSame(displayable, GameMidlet.display.getCurrent());
    }

    @Before
    public void unpaidOnTheGameScreen() throws InterruptedException
    {
        SmsGateway.paid = false;
        SmsGateway.sent.removeAllElements();
        PurchaseMenu.pendingReward = false;
        // A test that ends on a form would otherwise leave the next test starting off the game
        // screen.
        if(GameMidlet.display.getCurrent() != canvas)
            GameMidlet.display.setCurrent(canvas);
        waitForCurrent(canvas);
    }

    // Opens a form with a number key of the game screen and presses one of its commands.
    void press(int key, Command command) throws InterruptedException
    {
        canvas.keyPressed(key);
        // keyPressed is expected to put the new form in currentForm and on screen before its
        // command is pressed.
        waitForCurrent(menu.currentForm);
        menu.commandAction(command, menu.currentForm);
    }

    static void seedRollToHit()
    {
        int seed = 0;
        // Finds the first seed whose first nextInt is divisible by 3 (Java's % can also give -1 or
        // -2) and seeds the shared random with it, so the menu's next draw is that value.
        while(new Random(seed).nextInt() % 3 != 0)
            seed++;
        GameCanvas.random.setSeed(seed);
    }

    static int itemTotal()
    {
        return canvas.items[0] + canvas.items[1] + canvas.items[2];
    }

    static void assertBilled(int count)
    {
        assertEquals(count, SmsGateway.sent.size());
        for(int i = 0; i < count; i++)
        {
            TextMessage message = (TextMessage)SmsGateway.sent.elementAt(i);
            assertEquals("sms://916066", message.getAddress());
            assertEquals("PRODUCT_CODE_2", message.getPayloadText());
        }
    }

    @Test
    public void startPicksTheModelAndShowsTheGameScreen()
    {
        assertEquals("PRODUCT_CODE_2", PurchaseMenu.productCode);
        assertEquals("V300", PurchaseMenu.modelSuffix);
        assertEquals("916066", PurchaseMenu.smsAddress);
        assertSame(canvas, GameMidlet.display.getCurrent());
    }

    @Test
    public void rankFormOffersReviveInModeOneAndBackOtherwise() throws Exception
    {
        // MIDP has no public way to list a screen's commands, so this reaches MicroEmulator's own
        // getCommands by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        canvas.keyPressed(Canvas.KEY_NUM1);
        Vector offered = (Vector)commands.invoke(menu.currentForm);
        assertEquals(2, offered.size());
        assertTrue(offered.contains(menu.rankCommand) && offered.contains(menu.reviveCommand));
        canvas.keyPressed(Canvas.KEY_NUM2);
        offered = (Vector)commands.invoke(menu.currentForm);
        assertEquals(2, offered.size());
        assertTrue(offered.contains(menu.rankCommand) && offered.contains(menu.backCommand));
    }

    @Test
    public void rankBillsOnlyWhenPaidAndReturnsToTheGameScreen() throws InterruptedException
    {
        seedRollToHit();
        // Unpaid, send throws, so no message is kept and no reward is left pending; once paid,
        // exactly one message is billed.
        press(Canvas.KEY_NUM2, menu.rankCommand);
        waitForCurrent(canvas);
        assertBilled(0);
        assertFalse(PurchaseMenu.pendingReward);
        SmsGateway.paid = true;
        press(Canvas.KEY_NUM2, menu.rankCommand);
        waitForCurrent(canvas);
        assertBilled(1);
    }

    @Test
    public void sendScoreBillsAndReturnsToTheGameScreen() throws InterruptedException
    {
        SmsGateway.paid = true;
        press(Canvas.KEY_NUM3, menu.sendScoreCommand);
        waitForCurrent(canvas);
        assertBilled(1);
    }

    @Test
    public void reviveRestoresTheHeroOnlyWhenPaid() throws InterruptedException
    {
        GameCanvas.player.hp = 1;
        GameCanvas.stateFlags[4] = 0;
        GameCanvas.gameState = 0;
        // An unpaid revive keeps its form up with the sending title and leaves hp at 1; pressing
        // revive again once paid restores hp and sets the flag and state checked below.
        press(Canvas.KEY_NUM1, menu.reviveCommand);
        assertSame(menu.currentForm, GameMidlet.display.getCurrent());
        assertEquals("\u53d1\u9001\u77ed\u4fe1\u4e2d...", menu.currentForm.getTitle());
        assertEquals(1, GameCanvas.player.hp);
        SmsGateway.paid = true;
        menu.commandAction(menu.reviveCommand, menu.currentForm);
        waitForCurrent(canvas);
        assertEquals(GameCanvas.player.maxHp, GameCanvas.player.hp);
        assertEquals(1, GameCanvas.stateFlags[4]);
        assertEquals(11, GameCanvas.gameState);
    }

    @Test
    public void paidSaveIsRestoredByTheNextGameAndCancelSendsNothing() throws InterruptedException
    {
        SmsGateway.paid = true;
        // Cancel bills nothing; the paid save then writes level and items, and a fresh GameCanvas
        // reads them back from the same in-memory store.
        press(Canvas.KEY_NUM4, menu.cancelCommand);
        waitForCurrent(canvas);
        assertBilled(0);
        canvas.level = 5;
        canvas.items[0] = 1;
        canvas.items[1] = 2;
        canvas.items[2] = 3;
        press(Canvas.KEY_NUM4, menu.saveCommand);
        waitForCurrent(canvas);
        assertBilled(1);
        GameCanvas next = new GameCanvas();
        assertEquals(5, next.level);
        assertEquals(1, next.items[0]);
        assertEquals(2, next.items[1]);
        assertEquals(3, next.items[2]);
    }

    @Test
    public void paidPurchasesGrantItemsAndLevelAndUnknownIdsSendNothing()
    {
        SmsGateway.paid = true;
        int[] before = (int[])canvas.items.clone();
        int level = canvas.level;
        // Keys 5 to 8 bill once each, adding one to each item and one level, and id 4 returns
        // false with nothing sent.
        for(int key = Canvas.KEY_NUM5; key <= Canvas.KEY_NUM8; key++)
            canvas.keyPressed(key);
        assertBilled(4);
        for(int i = 0; i < 3; i++)
            assertEquals(before[i] + 1, canvas.items[i]);
        assertEquals(level + 1, canvas.level);
        assertFalse(menu.purchaseItem(4));
        assertBilled(4);
    }

    @Test
    public void pendingRewardIsRolledOnce()
    {
        seedRollToHit();
        PurchaseMenu.pendingReward = true;
        int before = itemTotal();
        int count = menu.rollReward();
        assertTrue(count >= 1 && count <= 3);
        assertEquals(before + count, itemTotal());
        // A second roll gives 0, the pending reward being spent.
        assertEquals(0, menu.rollReward());
    }

    @Test
    public void backReturnsToTheGameScreenWhichRollsAPendingReward() throws InterruptedException
    {
        PurchaseMenu.pendingReward = true;
        // Back shows the canvas, whose showNotify rolls the pending reward and so clears the flag.
        press(Canvas.KEY_NUM3, menu.backCommand);
        waitForCurrent(canvas);
        assertFalse(PurchaseMenu.pendingReward);
    }
}
