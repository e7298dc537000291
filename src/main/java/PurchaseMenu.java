/*
 * Drives SMS-billed purchases for a J2ME game: forms offer paid actions, and a confirmed command
 * sends one text message and then updates the game. initialize must run first, because detectModel
 * fills productCode from the MIDlet-Name property and initialize copies the default number into
 * smsAddress, which every send uses. Each show*Form method builds a Form, registers this object as
 * its listener and displays it. commandAction then calls sendPaidSms, returns the display to the
 * canvas and, on success, may set the static pendingReward flag. rollReward later reads and clears
 * that flag to grant items.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PurchaseMenu implements CommandListener
{
    public static String defaultSmsNumber = "916066";
    /**
     * Holds codes indexed by channel.
     */
    public static String[] channelCodes = {"CHANNEL_CODE_1","CHANNEL_CODE_2","CHANNEL_CODE_3"};
    public static String productCode;
    public static String rmsStoreName = "PM_RMS";
    public static String modelSuffix;
    public static boolean skipSmsCheck = false;
    public static String smsAddress;
    /**
     * A one-byte buffer shared through a static field.
     */
    public static byte[] scratchBuffer = new byte[1];
    /**
     * Set by commandAction after a successful paid send and cleared by rollReward, so one send
     * yields at most one reward roll.
     */
    public static boolean pendingReward;
    Command rankCommand = new Command("\u6392\u540d", Command.OK, 1);
    Command sendScoreCommand = new Command("\u53d1\u9001\u5f97\u5206", Command.OK, 1);
    Command reviveCommand = new Command("\u590d\u6d3b", Command.BACK, 1);
    Command saveCommand = new Command("\u4fdd\u5b58", Command.OK, 1);
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
    public Form currentForm;
    /**
     * Reset to zero after each successful send.
     */
    public static int failureCount;

    // Picks the billing product code and model suffix from the MIDlet name.
    private void detectModel()
    {
        String s = ((MIDlet)GameMidlet.instance).getAppProperty("MIDlet-Name");
        // Prefixes are tested in order and the first match wins. If none matches, productCode and
        // modelSuffix keep their previous values, which is null on first use.
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u65977610"))
        {
        	productCode = "PRODUCT_CODE_1";
            modelSuffix = "7610";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597V300"))
        {
        	productCode = "PRODUCT_CODE_2";
            modelSuffix = "V300";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597E398"))
        {
        	productCode = "PRODUCT_CODE_3";
            modelSuffix = "E398";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597K700"))
        {
        	productCode = "PRODUCT_CODE_4";
            modelSuffix = "K700";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597S402"))
        {
        	productCode = "PRODUCT_CODE_5";
            modelSuffix = "S402";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u65976681"))
        {
        	productCode = "PRODUCT_CODE_6";
            modelSuffix = "6681";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597X800"))
        {
        	productCode = "PRODUCT_CODE_7";
            modelSuffix = "X800";
            return;
        }
        if(s.startsWith("\u53E3\u888B\u602A\u517D\u5927\u4E71\u6597D508"))
        {
        	productCode = "PRODUCT_CODE_8";
            modelSuffix = "D508";
            return;
        } else
        {
            return;
        }
    }

    public void initialize()
    {
        detectModel();
        // The send target is fixed here, so later changes to defaultSmsNumber have no effect until
        // initialize runs again.
        smsAddress = defaultSmsNumber;
    }

    // The billing message carries the product code; the given text is not sent.
    public boolean sendPaidSms(int i, String s)
    {
        // The int argument is ignored too. With skipSmsCheck set, every paid action succeeds
        // without any message being sent.
        if(skipSmsCheck)
            return true;
        else
            return sendTextMessage(productCode, 0);
    }

    public boolean sendTextMessage(String s, int i)
    {
        MessageConnection messageconnection = null;
        boolean flag = true;
        try
        {
            String s1 = (new StringBuffer()).append("sms://").append(smsAddress).toString();
            System.out.println(s1);
            messageconnection = (MessageConnection)Connector.open(s1);
            TextMessage textmessage = (TextMessage)((MessageConnection) messageconnection).newMessage("text");
            ((Message) textmessage).setAddress(s1);
            textmessage.setPayloadText(s);
            messageconnection.send((Message)textmessage);
            // Reached only after send returns, so failureCount is cleared only on a delivered send
            // call.
            failureCount = 0;
        }
        catch(IOException ioexception)
        {
            // Open and send failures, including a refused permission (SecurityException), both end
            // in a false result rather than being thrown to the caller.
            flag = false;
        }
        catch(SecurityException securityexception)
        {
            flag = false;
        }
        if(messageconnection != null)
            try
            {
                ((Connection) (messageconnection)).close();
                // The send result is returned only if close succeeds; a close failure turns even a
                // successful send into false.
                return flag;
            }
            catch(Exception exception)
        {
        	System.out.println("smsconn.close() error!!!");
        	return false;
                }
        // Reached only when Connector.open failed, so there is no connection and the result is
        // false.
        return false;
    }

    public int rollReward()
    {
        boolean pending = pendingReward;
        // The flag is cleared before the roll, so a pending reward gets one chance whether or not
        // it pays out.
        pendingReward = false;
        if(pending)
        {
            // nextInt may be negative, so % 3 yields -2..2. Only a zero passes, about one time in
            // three.
            if(GameCanvas.random.nextInt() % 3 == 0)
            {
                // Math.abs maps the remainder to 0..2, so count is 1..3. For example, a remainder
                // of -2 gives 2 + 1 = 3 items. The item index below is drawn separately, in 0..2.
                int count = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
                GameMidlet.canvas.giveItem(Math.abs(GameCanvas.random.nextInt() % 3), count);
                return count;
            }
            return 0;
        } else
        {
            return 0;
        }
    }

    public void showRankForm(int mode, String title)
    {
        // The canvas gets this key event before the form replaces it on screen.
        GameMidlet.canvas.keyPressed(7);
        currentForm = new Form(title);
        currentForm.append("\u70b9\u51fb\u6392\u540d\u5c06\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u6709\u673a\u4f1a\u83b7\u5f97\u795e\u79d8\u793c\u54c1\uff0c\u8d44\u8d391.0\u5143\uff1b\u70b9\u51fb\u590d\u6d3b\u4eba\u7269\u5c06\u5728\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u8d44\u8d391.0\u5143\u3002");
        currentForm.addCommand(rankCommand);
        // Mode 1 offers the revive action; any other mode offers only a return to the game.
        if(mode == 1)
            currentForm.addCommand(reviveCommand);
        else
            currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        GameMidlet.display.setCurrent(currentForm);
    }

    public void showSendScoreForm(String title)
    {
        currentForm = new Form(title);
        currentForm.append("\u70b9\u51fb\u53d1\u9001\u5f97\u5206\u5c06\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u6709\u673a\u4f1a\u83b7\u5f97\u795e\u79d8\u793c\u54c1\uff0c30%\u7684\u4e2d\u5956\u673a\u4f1a\uff0c\u8d44\u8d391.0\u5143\u3002");
        currentForm.addCommand(sendScoreCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        GameMidlet.display.setCurrent(currentForm);
    }

    public void showSaveForm()
    {
        currentForm = new Form("\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f");
        currentForm.append("\u70b9\u51fb\u201c\u4fdd\u5b58\u201d\u540e\u6e38\u620f\u5173\u5361\u8fdb\u5ea6\u53ca\u9053\u5177\u5c06\u88ab\u4fdd\u5b58\u4e0b\u6765\uff0c\u4e0b\u6b21\u6e38\u620f\u65f6\u53ef\u76f4\u63a5\u8fdb\u5165\u5f53\u524d\u5173\u5361\u4f7f\u7528\u5df2\u8d2d\u4e70\u7684\u9053\u5177\uff0c\u5e76\u670930%\u7684\u673a\u4f1a\u5f97\u5230\u795e\u79d8\u5956\u54c1\uff0c\u8d44\u8d391.0\u5143\u3002");
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(cancelCommand);
        currentForm.setCommandListener(this);
        GameMidlet.display.setCurrent(currentForm);
    }

    /**
     * Maps item indices 0 to 3 to a paid send. Any other index sends nothing and returns false.
     * Because sendPaidSms ignores its text, all four cases send the same productCode message.
     */
    public boolean purchaseItem(int i)
    {
        boolean flag = false;
        switch(i)
        {
        default:
            break;

        case 1:
            flag = sendPaidSms(2, "\u8d2d\u4e70\u751f\u547d\u7b26\u6210\u529f\uff01");
            break;

        case 3:
            flag = sendPaidSms(2, "\u8d2d\u4e70\u5173\u5361\u6210\u529f\uff01");
            break;

        case 2:
            flag = sendPaidSms(2, "\u8d2d\u4e70\u53D8\u8EAB\u7B26\u6210\u529F\uFF01");
            break;

        case 0:
            flag = sendPaidSms(2, "\u8d2d\u4e70\u5fc5\u6740\u7b26\u6210\u529f\uff01");
            break;
        }
        return flag;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Holds the send result for the score commands as 1 or 0. It is not returned.
        int i = 0;
        if(command == rankCommand)
        {
            // The title changes before the send call, and the display returns to the canvas only
            // after the send finishes.
            currentForm.setTitle("\u53d1\u9001\u77ed\u4fe1\u4e2d...");
            // The score text, score × 100 followed by " ABIRD " and the model suffix, is built but
            // not sent. For score 12 on a 7610 it would be "1200 ABIRD 7610".
            i = sendPaidSms(1, (new StringBuffer()).append(GameMidlet.canvas.score * 100).append(" ABIRD ").append(modelSuffix).toString()) ? 1 : 0;
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            // The rank path resumes the game with 0. Send-score and back only switch the display,
            // and save or cancel resume with 1.
            GameMidlet.canvas.resumeFromMenu(0);
            // The random test runs first, but a reward is pending only if the send also succeeded
            // (i != 0).
            if(GameCanvas.random.nextInt() % 3 == 0 && i != 0)
                pendingReward = true;
        } else
        if(command == sendScoreCommand)
        {
            currentForm.setTitle("\u53d1\u9001\u77ed\u4fe1\u4e2d...");
            i = sendPaidSms(1, (new StringBuffer()).append(GameMidlet.canvas.score * 100).append(" ABIRD ").append(modelSuffix).toString()) ? 1 : 0;
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            if(GameCanvas.random.nextInt() % 3 == 0 && i != 0)
                pendingReward = true;
        } else
        if(command == reviveCommand)
        {
            currentForm.setTitle("\u53d1\u9001\u77ed\u4fe1\u4e2d...");
            // A failed send leaves the form on screen, so the player can try again or go back.
            if(sendPaidSms(2, "\u4e3b\u89d2\u5df2\u590d\u6d3b\uff01"))
            {
                GameMidlet.canvas.keyPressed(7);
                // Revival restores full health and sets the canvas state fields before the display
                // switches back.
                GameCanvas.player.hp = GameCanvas.player.maxHp;
                GameCanvas.stateFlags[4] = 1;
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                GameCanvas.gameState = 11;
            }
        } else
        if(command == saveCommand)
        {
            currentForm.setTitle("\u53d1\u9001\u77ed\u4fe1\u4e2d...");
            if(sendPaidSms(2, (new StringBuffer()).append("\u6e38\u620f\u5df2\u4fdd\u5b58\uFF01(\u7B2C").append(GameMidlet.canvas.level).append("\u5173)").toString()))
            {
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                // Saving happens only after a successful send. The level number is only in the
                // unsent text.
                GameMidlet.canvas.saveGame();
                GameMidlet.canvas.resumeFromMenu(1);
                // Unlike the score paths, the send already succeeded here, so only the random test
                // decides the pending reward.
                if(GameCanvas.random.nextInt() % 3 == 0)
                    pendingReward = true;
            }
        } else
        if(command == cancelCommand)
        {
            // Cancel resumes the game with 1, while back only returns the display to the canvas.
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            GameMidlet.canvas.resumeFromMenu(1);
        } else
        if(command == backCommand)
            GameMidlet.display.setCurrent(GameMidlet.canvas);
    }

}
