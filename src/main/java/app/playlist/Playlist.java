/*
 * Parses an M3U playlist, given as a list of text lines, into PlaylistLine entries. The
 * constructor stores the lines, parse checks the header and converts each line, and getEntries
 * returns the result.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Playlist in the M3U format.
 */
public class Playlist {
    
    private List lines;
    private List entries;
    
    public Playlist(List lines) {        
        this.lines = lines;
        entries = new ArrayList();
    }

    private void addLine(String line) throws PlaylistException {
        // Whitespace-only lines are skipped, so there may be fewer entries than lines.
        if (!line.trim().isEmpty() ) {
            entries.add(new PlaylistLine(line));
        }
    }
    
    public void parse() throws PlaylistException {
        if(lines==null) throw new PlaylistException("Playlist null");
        if(lines.isEmpty()) throw new PlaylistException("Playlist empty");
        // Only the first line is checked for the header, and that line is still added below, so it
        // becomes the first tag entry.
        if(!((String)lines.get(0)).startsWith("#EXTM3U"))  throw new PlaylistException("Playlist first line NOT #EXTM3U");
        for(Iterator<String> iterator = lines.iterator(); iterator.hasNext(); ) {
            addLine(iterator.next());
        }
    }
    
    public List getEntries() {
        return this.entries;
    }
}
