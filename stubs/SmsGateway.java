import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the SMS billing network, not a real one. The emulator's "--impl SmsGateway"
 * registers it for sms:// connections. It starts unpaid: send throws IOException and sends
 * nothing. Only a test's own call sets paid; then each sent message is kept in sent.
 */
public class SmsGateway extends ConnectorAdapter implements ImplementationInitialization, MessageConnection
{
    public static boolean paid;
    public static Vector sent = new Vector();

    public void registerImplementation(Map map)
    {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart()
    {
    }

    public void notifyMIDletDestroyed()
    {
    }

    public Connection open(String s, int i, boolean flag)
    {
        return this;
    }

    public Message newMessage(String s)
    {
        return new Text();
    }

    public Message newMessage(String s, String s1)
    {
        Message message = newMessage(s);
        message.setAddress(s1);
        return message;
    }

    public int numberOfSegments(Message message)
    {
        // Always one here, whereas a real connection counts the segments the payload needs.
        return 1;
    }

    public Message receive() throws IOException
    {
        throw new IOException("receive is not supported");
    }

    public void send(Message message) throws IOException
    {
        if(!paid)
            throw new IOException("unpaid");
        sent.addElement(message);
    }

    public void setMessageListener(MessageListener messagelistener)
    {
    }

    public void close()
    {
    }

    /** A text message holding its address and payload. */
    public static class Text implements TextMessage
    {
        private String address;
        private String payload;

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String s)
        {
            address = s;
        }

        public Date getTimestamp()
        {
            return null;
        }

        public String getPayloadText()
        {
            return payload;
        }

        public void setPayloadText(String s)
        {
            payload = s;
        }
    }

}
