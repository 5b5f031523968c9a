import java.io.DataInputStream;
import java.io.IOException;

/**
* Loads all the frame part data into memory  
* and assembles a complete frame from the frame index
*/
public final class FrameAssembler
{
    /** Frame indices used to identify components. */
    private short[] partIndices;
    /** Frames containing body parts. */
    private byte[][] bodyParts;
    /** Frames containing arm parts. */
    private byte[][] armParts;
    /** Frames containing leg parts. */
    private byte[][] legParts;
    /** Header data. */
    private byte[] header = new byte[8];
    /** Footer data. */
    private byte[] footer = new byte[12];
    /** Number of combined frames. */
    public int count;
    
    /**
     * Construct a frame assembly object.
     * @param dis    loads the frame parts
     * @throws IOException if a data stream error occurs
     */
    public FrameAssembler(DataInputStream dis) throws IOException {
        load(dis);
    }
    
    /**
     * Load frame part data into memory.
     * @param dis   the data stream reader
     * @throws IOException if a load error occurs
     */
    public final void load(DataInputStream dis) throws IOException {
        short n;
        count = dis.readShort();
        partIndices = new short[count*3];
        for(int x=0; x<partIndices.length; x++) {
            partIndices[x] = dis.readShort();
        }
        dis.readFully(header);
        n = dis.readShort();
        bodyParts = new byte[n][25];
        for(int x=0; x<n; x++) {
            dis.readFully(bodyParts[x]);
        }
        
        n = dis.readShort();
        armParts = new byte[n][];
        for(int x=0; x<n; x++) {
             armParts[x] = new byte[dis.readInt()];
             dis.readFully(armParts[x]);
        }
        
        n = dis.readShort();
        legParts = new byte[n][];
        for(int x=0; x<n; x++) {
             legParts[x] = new byte[dis.readInt()];
             dis.readFully(legParts[x]);
        }
        
        dis.readFully(footer);
        dis.close();
    }
    
    /**
     * Build a frame for the given index.
     * @param index  the frame index to retrieve
     * @return      the complete frame data
     */
    public final byte[] buildFrame(int index) {
        byte[] bt = bodyParts[partIndices[index*3]];
        byte[] at = armParts[partIndices[(index*3)+1]];
        byte[] lt = legParts[partIndices[(index*3)+2]];
        byte [] frame = new byte[8+bt.length+at.length+lt.length+12];
        
        int pos = 0;
        System.arraycopy(header,0,frame,pos,8);
        pos += 8;
        System.arraycopy(bt,0,frame,pos,bt.length);
        pos += bt.length;
        System.arraycopy(at,0,frame,pos,at.length);
        pos += at.length;
        System.arraycopy(lt,0,frame,pos,lt.length);
        pos += lt.length;
        System.arraycopy(footer,0,frame,pos,12);
        return frame;
    }
    
    /**
     * Release frame part data.
     */
    public final void release() {
        armParts = null;
        bodyParts = null;
        legParts = null;
        partIndices = null;
        count = 0;
    }
}
