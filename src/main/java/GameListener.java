// Marker of the game's MIDlet (DCChallenge); it declares nothing.
public interface GameListener {
}
