/*
 * Sends one HTTP request to url followed by query on its own thread and reports back through two
 * fields of the given CakeGame: uploadResponse holds a status message and idBuffer holds the
 * response body. The finally block then requires idBuffer to hold an integer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UploadThread extends Thread
{
    private String url;
    private String query = "?";
    private CakeGame screen;

    public UploadThread(String query, CakeGame screen, String url)
    {
        this.query = query;
        this.screen = screen;
        this.url = url;
    }

    public final void run()
    {
        HttpConnection conn = null;

        StringBuffer buff = new StringBuffer();

        int len = 0;

        int ch = 0;

        int responseCode = 0;

        try
        {
            
            System.out.println(url + query);
            conn = (HttpConnection)Connector.open(url + query);

            len = (int)conn.getLength();

            responseCode = conn.getResponseCode();

            // Any 1xx, 2xx or 3xx status counts as success, e.g. 302 / 100 gives 3.
            if(responseCode / 100 == 1 || responseCode / 100 == 2 || responseCode / 100 == 3)
            {
                InputStream input = conn.openInputStream();

                // With a known length, exactly len reads are made and -1 results are skipped;
                // otherwise bytes are read until end of stream. Each byte becomes one char, so
                // multi-byte text is not decoded.
                if(len != -1)
                {
                    for(int i = 0; i < len; i++)
                        if((ch = input.read()) != -1)
                            buff.append((char)ch);

                } 
                else
                {
                    while((ch = input.read()) != -1)
                    {
                        input.available();
                        buff.append((char)ch);
                    }
                }

                input.close();
                // idBuffer is only replaced after a successful response, and before the success
                // message that the game waits for.
                screen.idBuffer = buff;
                screen.uploadResponse = "Upload Successful";
            } 
            else
            {
                // An IOException leaves uploadResponse as it was.
                screen.uploadResponse = "Error Uploading";
            }
        }
        catch(IOException e) { }
        catch(SecurityException e)
        {
            screen.uploadResponse = "Card not uploaded.";
        }
        catch(Exception ignore)
        {
            System.out.println(ignore.toString());
            screen.uploadResponse = "No connection. Not Uploaded.";
        } 
        finally
        {
            if(conn != null)
                try
                {
                    conn.close();
                }
                catch(IOException e1)
                {
                    e1.printStackTrace();
                }

            try
            {
                // Runs after every outcome. A body such as "42" is kept and a body such as "ok"
                // becomes "0". A null idBuffer makes toString throw, which sets the no-connection
                // message over any earlier one, including the security message.
                Integer.parseInt(screen.idBuffer.toString());
            }
            catch(Exception e)
            {
                if(screen.idBuffer == null)
                    screen.uploadResponse = "No connection. Not Uploaded.";
                else
                    screen.idBuffer = new StringBuffer("0");
            }
        }
    }
}
