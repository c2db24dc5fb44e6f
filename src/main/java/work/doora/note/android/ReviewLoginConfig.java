/*
 * Holds two string constants; the private constructor prevents instances.
 */
package work.doora.note.android;

final class ReviewLoginConfig {
    static final String PHONE = "";
    static final String CODE = "";

    private ReviewLoginConfig() {}
}
