package obbetec.Audio;

/**
 * Exception originating somewhere in the Native audio code
 */
public class AudioException extends java.lang.Exception
{
    /**
     * This is a checked exception, so callers of startAudio must handle or declare it.
     */
    public AudioException()
    {
        super();
    }

    public AudioException(String error)
    {
        super(error);
    }
}
