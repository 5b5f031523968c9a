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
    /** IHDR chunks. */
    private byte[][] headerChunks;
    /** PLTE chunks. */
    private byte[][] paletteChunks;
    /** IDAT chunks. */
    private byte[][] dataChunks;
    /** PNG signature. */
    private byte[] signature = new byte[8];
    /** IEND chunk. */
    private byte[] endChunk = new byte[12];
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
        // The stream holds, in order: the frame count, three part indices per frame, the 8-byte
        // signature, fixed-size IHDR chunks, length-prefixed PLTE and IDAT chunks, and the 12-byte
        // IEND chunk.
        short n;
        count = dis.readShort();
        // Each frame uses three consecutive indices: IHDR, PLTE, IDAT. A negative count fails here
        // with an exception.
        partIndices = new short[count*3];
        for(int x=0; x<partIndices.length; x++) {
            partIndices[x] = dis.readShort();
        }
        dis.readFully(signature);
        n = dis.readShort();
        // 25 bytes is a whole PNG IHDR chunk: length, type, 13 data bytes and CRC.
        headerChunks = new byte[n][25];
        for(int x=0; x<n; x++) {
            dis.readFully(headerChunks[x]);
        }
        
        n = dis.readShort();
        paletteChunks = new byte[n][];
        for(int x=0; x<n; x++) {
             // Each palette or data chunk is preceded by its byte length as an int.
             paletteChunks[x] = new byte[dis.readInt()];
             dis.readFully(paletteChunks[x]);
        }
        
        n = dis.readShort();
        dataChunks = new byte[n][];
        for(int x=0; x<n; x++) {
             dataChunks[x] = new byte[dis.readInt()];
             dis.readFully(dataChunks[x]);
        }
        
        dis.readFully(endChunk);
        // The stream is closed here, so the caller cannot read further from it.
        dis.close();
    }
    
    /**
     * Build a frame for the given index.
     * @param index  the frame index to retrieve
     * @return      the complete frame data
     */
    public final byte[] buildFrame(int index) {
        // Frame index selects entries index*3 to index*3+2; each stored value must be a valid
        // index into its chunk array.
        byte[] ihdr = headerChunks[partIndices[index*3]];
        byte[] plte = paletteChunks[partIndices[(index*3)+1]];
        byte[] idat = dataChunks[partIndices[(index*3)+2]];
        // Example: 8 + 25 + 780 + 4000 + 12 gives a 4825-byte PNG.
        byte [] frame = new byte[8+ihdr.length+plte.length+idat.length+12];
        
        int pos = 0;
        // Parts are copied in the order PNG requires: signature, IHDR, PLTE, IDAT, IEND.
        System.arraycopy(signature,0,frame,pos,8);
        pos += 8;
        System.arraycopy(ihdr,0,frame,pos,ihdr.length);
        pos += ihdr.length;
        System.arraycopy(plte,0,frame,pos,plte.length);
        pos += plte.length;
        System.arraycopy(idat,0,frame,pos,idat.length);
        pos += idat.length;
        System.arraycopy(endChunk,0,frame,pos,12);
        return frame;
    }
    
    /**
     * Release frame part data.
     */
    public final void release() {
        // After this, buildFrame cannot run until load is called again.
        paletteChunks = null;
        headerChunks = null;
        dataChunks = null;
        partIndices = null;
        count = 0;
    }
}
