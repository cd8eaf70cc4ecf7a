package song.gururandawa.isharetere;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
