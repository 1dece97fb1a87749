/*
 * Keeps string key/value pairs in a Hashtable and converts them to and from text of the form
 * key=value joined by '&'. parseQuery replaces the whole table and getValue reads from it.
 * toString writes the table back out through encodePart, which, like decodePart, returns its input
 * unchanged.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class QueryParams 
{
    private Hashtable params;

    public QueryParams() 
    {
        params = new Hashtable();
    }


    public QueryParams(String query) 
    {
        params = new Hashtable();

        try 
        {
            // A malformed query is swallowed here, which leaves the table empty because parseQuery
            // clears it on failure.
            parseQuery(query);
        } 
        catch (Exception e) 
        {
            
        }
    }


    public final String getValue(String key) 
    {
        Object obj = null;

        if((obj = params.get(key)) != null) 
        {
            return (String) obj;
        }
        // A missing key gives an empty string rather than null.
        return "";
    }


    public final void setValue(String key, String value) 
    {
        params.put(key, value);
    }


    public final void parseQuery(String query) throws Exception 
    {
        int oldPos = 0;
        params.clear();
        
        try 
        {
            // Splits on each '&', so "a=1&b=2" stores a and b. A bad pair anywhere clears the
            // table and rethrows, so no partial result is kept. A repeated key keeps its last
            // value, and an empty query or a trailing '&' yields an empty piece that fails.
            int newPos = query.indexOf('&');
            while (newPos != -1) {
                parsePair(query.substring(oldPos, newPos));
                oldPos = newPos + 1;
                newPos = query.indexOf('&', newPos + 1);
            }

            parsePair(query.substring(oldPos, query.length()));
        } 
        catch (Exception e) 
        {
            params.clear();
            throw e;
        }
    }


    private void parsePair(String pair) throws Exception 
    {
        int eqIndex = 0;
        
        // Requires exactly one '=': "a=1=2" and "a" are rejected, while "a=" and "=1" are accepted
        // with an empty value or an empty key.
        if (((eqIndex = pair.indexOf('=')) == -1) || (pair.indexOf('=', eqIndex + 1) != -1))
        {
            throw new Exception("Invalid format!");
        }
        
        String key = decodePart(pair.substring(0, eqIndex));
        String value = decodePart(pair.substring(eqIndex + 1, pair.length()));
        
        setValue(key, value);
    }


    private static String encodePart(String part) 
    {
        return part;
    }


    private static String decodePart(String part) 
    {
        return part;
    }


    public final String toString() 
    {
        // Pairs come out in the Hashtable's enumeration order, which need not match the order they
        // were parsed or set; an empty table gives an empty string.
        String result = "";

        if (params.size() > 0) 
        {
            StringBuffer buff = new StringBuffer();
            Enumeration keys = params.keys();
            
            for(;;) 
            {
                String key = (String) keys.nextElement();
                String value = getValue(key);

                buff.append(encodePart(key));
                buff.append('=');
                buff.append(encodePart(value));
                
                if (keys.hasMoreElements()) 
                {
                    buff.append('&');
                } 
                else 
                {
                    result = buff.toString();
                    break;
                }
            }
        }
        return result;
    }
}
