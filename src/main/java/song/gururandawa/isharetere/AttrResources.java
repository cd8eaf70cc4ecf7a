package song.gururandawa.isharetere;

/**
 * Names the styleables that the custom views read.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
