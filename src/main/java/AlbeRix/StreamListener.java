/*
 * Callback interface for byte chunks with an id and sizes, name and flag arrays, field details,
 * flags and integer status codes.
 */
package AlbeRix;

public interface StreamListener{
    public void onChunk(byte[] chunk, String id, long v, int l); 
    public void onNames(String[] names, boolean[] ask); 
    public void onFields(String model, int v, int defaultNS, String status, boolean[] lines); 
    public void onFlags(int v, boolean[] ask); 
    public void onStatus(int status); 
}
