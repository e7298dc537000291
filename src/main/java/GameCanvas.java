/*
 * Draws a one-line status and turns number keys 1 to 8 into calls on its PurchaseMenu, adding an
 * item or a level when a purchase succeeds. Level and the three item counts persist as four ints,
 * level first, in record 1 of the store named by PurchaseMenu.rmsStoreName. The constructor reads
 * them and saveGame writes them, so both must keep the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: a status line, and number keys that open the purchase menu's forms.
 */
public class GameCanvas extends Canvas
{
    public static Random random = new Random();
    public static Player player = new Player();
    public static int[] stateFlags = new int[5];
    public static int gameState;
    public int score;
    public int level = 1;
    /**
     * Three counts, indices 0 to 2, bought with keys 5 to 7 and saved after the level.
     */
    public int[] items = new int[3];
    public PurchaseMenu purchaseMenu = new PurchaseMenu();

    public GameCanvas()
    {
        // Goes on from a saved game where one exists.
        try
        {
            // Opened without create, so a missing store throws and the defaults stay (level 1,
            // items 0); a record shorter than four ints stops at the first missing one, keeping
            // what was read.
            RecordStore recordstore = RecordStore.openRecordStore(PurchaseMenu.rmsStoreName, false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            level = datainputstream.readInt();
            for(int i = 0; i < items.length; i++)
                items[i] = datainputstream.readInt();
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // The level sits between two fixed texts, then score and hp/maxHp; at the start this reads
        // 0 100/100, and the loop below appends the item counts 0 0 0.
        StringBuffer stringbuffer = (new StringBuffer()).append("\u7B2C").append(level).append("\u5173 ").append(score).append(' ').append(player.hp).append('/').append(player.maxHp);
        for(int i = 0; i < items.length; i++)
            stringbuffer.append(' ').append(items[i]);
        g.drawString(stringbuffer.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
        // Keys 1 and 2 open the same rank form in mode 1 and mode 0, which the test shows offering
        // revive or back.
        case KEY_NUM1:
            purchaseMenu.showRankForm(1, "\u6392\u540d");
            break;

        case KEY_NUM2:
            purchaseMenu.showRankForm(0, "\u6392\u540d");
            break;

        case KEY_NUM3:
            purchaseMenu.showSendScoreForm("\u53d1\u9001\u5f97\u5206");
            break;

        case KEY_NUM4:
            purchaseMenu.showSaveForm();
            break;

        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
            // KEY_NUM5 to KEY_NUM7 are consecutive key codes, so the difference maps keys 5, 6 and
            // 7 to item 0, 1 and 2, the same numbers used as purchase ids.
            if(purchaseMenu.purchaseItem(keyCode - KEY_NUM5))
                giveItem(keyCode - KEY_NUM5, 1);
            break;

        case KEY_NUM8:
            // Purchase id 3 raises the level instead of adding an item.
            if(purchaseMenu.purchaseItem(3))
                level++;
            break;
        }
        // Repaints after every key, mapped or not, so the status shows any new count or level.
        repaint();
    }

    public void giveItem(int item, int count)
    {
        items[item] += count;
    }

    // A reward made pending by a paid send is handed out when the game screen comes back.
    protected void showNotify()
    {
        // The count rollReward returns is not used here.
        purchaseMenu.rollReward();
    }

    public void resumeFromMenu(int mode)
    {
        repaint();
    }

    public void saveGame()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(level);
            for(int i = 0; i < items.length; i++)
                dataoutputstream.writeInt(items[i]);
            byte[] data = bytearrayoutputstream.toByteArray();
            // Created if missing; the first record added to a new store gets id 1, which the
            // constructor reads, and later saves overwrite it.
            RecordStore recordstore = RecordStore.openRecordStore(PurchaseMenu.rmsStoreName, true);
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(data, 0, data.length);
            else
                recordstore.setRecord(1, data, 0, data.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // A failed save is only printed, and the game goes on with whatever record was there
            // before.
            System.out.println("saveGame error");
        }
    }

}
