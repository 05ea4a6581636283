package jalratra;

/**
 * Progress callback for long store operations; update returns true to ask the caller to abort.
 */
interface MyProgressInterface {
    
    /**
     * Allocate and Initialize the progress monitor
     * @param min the minimum value (normally 0)
     * @param max the maximum value
     */
    void init (int min, int max);
    
    /**
     * Set the progress monitor's value
     * @param val the new value
     * @return TRUE to request an abort otherwise FALSE
     */
    boolean update (int val);
    
    /**
     * Set an optional note
     * @param note the note to be displayed
     */
    void setNote (String note);
    
    /**
     * Delete the progress monitor
     */
    void done ();
    
}
