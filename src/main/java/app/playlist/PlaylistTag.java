/*
 * Splits a tag line into a name, which is the text before the first colon, and a list of
 * comma-separated attributes; commas inside double quotes stay part of their attribute. For
 * example #EXTINF:10,"a,b" gives the name #EXTINF and the attributes 10 and "a,b", with the quote
 * characters kept.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 *  Corresponds to a playlist line starting with #EXT.
 */
public class PlaylistTag {
    
    private List attributes;
    private String name;
    private boolean hasAttributes;

    public PlaylistTag(String tagLine) {
        
        this.attributes = new ArrayList();
        
        // find the first ":"
        int p1 = tagLine.indexOf(":");
        
        // Without a colon the whole line is the name; a leading colon gives an empty name.
        if( p1 == -1) {
            this.name = new String(tagLine);
        } else if( p1 == 0) {
            this.name = "";
        } else {
            this.name = tagLine.substring(0, p1);
        }
        
        // Attributes are parsed only when a colon exists and is not the last character, so a line
        // ending in a bare colon has none.
        if(p1 >= 0 && p1 < tagLine.length()-1) {
            // parse tag attributes
            String attributesLine = tagLine.substring(p1+1);

            StringBuilder sb = new StringBuilder();
            boolean inQuotes = false;
            for(char c : attributesLine.toCharArray()) {
                switch(c) {
                    // A quote only toggles the state; break leads to the append after the switch,
                    // so the quote itself is kept.
                    case '"':
                        if(inQuotes) {
                            // end of quote                        
                            inQuotes = false;                                                
                        } else {
                            // start of quote
                            inQuotes = true;
                        }
                        break;
                    case ',':
                        if(inQuotes) {
                            sb.append(c);
                        } else {
                            // attribute separation
                            this.attributes.add(sb.toString());
                            sb = new StringBuilder();                            
                        }
                        // continue skips the append after the switch, so a separating comma is
                        // dropped and a quoted comma is appended only once.
                        continue;
                }
                sb.append(c);
            }
            // last attribute
            this.attributes.add(sb.toString());
            
            // The last piece has always been added by now, so this is true on this branch; for
            // example "a," gives the attributes "a" and "".
            this.hasAttributes = !this.attributes.isEmpty();
            
        } // no attributes
        else {
            this.hasAttributes = false;            
        }
    }
    
     
    
    public List getAttributes() {
        return this.attributes;
    }

    public String getName() {
        return this.name;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
    
}
