/*
 * Reads a properties file into memory and returns its entries as trimmed strings, ints or
 * booleans, using a default instead of throwing. load records the path and fills the shared
 * Properties object. store then sets one entry and rewrites the whole set to that same path, so
 * load must run first to give store a target. The getters only read the in-memory copy.
 */
package eu.brarerix.ocpp.test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfUtil
{
    private Properties props = new Properties();
    private String propPath = null;

    public ConfUtil()
    {
        super();
    }

    public boolean load(String path)
    {
        // The path is saved before the file is opened, so even a failed load leaves store pointed
        // at it.
        propPath = path;
        try (InputStream inStream = new BufferedInputStream(
                    new FileInputStream(new File(propPath))))
        {
            props.load(inStream);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean store(String key, String value)
    {
        boolean result = false;
        try
        {
            String comments = "";
            try (OutputStream out = new FileOutputStream(new File(propPath)))
            {
                props.setProperty(key, value);
                // Every loaded entry plus the new one is written, replacing the file's previous
                // contents.
                props.store(out, comments);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return result;
        }
    }

    public int getNumber(String key)
    {
        String value = props.getProperty(key);
        if (value == null)
        {
            return 0;
        }
        else
        {
            try
            {
                // Unparsable text such as "12a" yields 0, the same as a missing key.
                return Integer.parseInt(value.trim());
            }
            catch (Exception e)
            {
                return 0;
            }
        }
    }

    public String getValue(String key)
    {
        String value = props.getProperty(key);
        if (value == null)
        {
            return "";
        }
        else
        {
            return value.trim();
        }
    }

    public boolean getBoolean(String key)
    {
        String value = props.getProperty(key);
        if (value == null)
        {
            return false;
        }
        else
        {
            // Only the text true, in any letter case, counts; "yes" or "1" give false.
            return value.trim().equalsIgnoreCase("true");
        }
    }

    public static void main(String args[]){
       ConfUtil confUtil = new ConfUtil();
        System.out.println(confUtil.load("E:\\IdeaWorkHome\\Java-OCA-OCPP-master-mv\\ocpp.ini"));
    }
}
