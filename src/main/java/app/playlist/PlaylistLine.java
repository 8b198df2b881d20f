/*
 * Sorts one playlist line into a tag, a comment or a URI and keeps the parsed value for that kind.
 * Exactly one of the three flags is set, and the getters for the other two kinds return null.
 */
package app.playlist;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Corresponds to one line of the playlist.
 */
public class PlaylistLine {
    
    private boolean commentFlag=false;
    private boolean uriFlag=false;
    private boolean tagFlag=false;
    private PlaylistTag tagLine;
    private String commentText;
    private URI uriValue;

    
    public PlaylistLine(String line) throws PlaylistException {
        
        // #EXT is tested before a plain # because tag lines also start with #; in the other order
        // every tag would become a comment.
        if(line.startsWith("#EXT")) {
            tagFlag=true;
            tagLine = new PlaylistTag(line);
        } else if(line.startsWith("#")) {
            commentFlag=true;
            commentText=line;
        } else {
            uriFlag = true;
            // Any line without a leading # is taken as a URI, and a malformed one aborts the whole
            // parse through PlaylistException instead of being skipped.
            try {
                this.uriValue = new URI(line);
            } catch (URISyntaxException ex) {
                throw new PlaylistException ("Line : "+line+" is a URI with a wrong syntax : "+ex.getMessage());
            }
        }
    }       

    /**
     * Text of the comment line.
     */
    public String getCommentText() {
        return commentText;
    }

    public boolean isComment() {
        return commentFlag;
    }
    
    public boolean isTag() {
        return tagFlag;
    }

    public boolean isUri() {
        return uriFlag;
    }
    
    public PlaylistTag getTag() {
        return tagLine;
    }
    
    public URI getUri() {
        return uriValue;
    }
    
    @Override
    public String toString() {
        if(this.commentFlag) {
            return "COMMMENT: "+this.getCommentText();
        } else if(this.tagFlag) {
            return "TAG: "+this.getTag();            
        } else {
            return "URI: "+getUri();            
        }        
    }    
}
