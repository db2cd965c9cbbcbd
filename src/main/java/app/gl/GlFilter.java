package app.gl;

/**
 * Filter type accepted by EThumbView.setGlFilter, which applies none; it carries no members.
 */
public class GlFilter {
}
