package obvetor.jsp;

/**
 * Receives each writer's full accumulated text, not just the newly written part.
 */
public interface JspDebugOutput
{
	void _onContentType(String contentType);
	void _onOutput(String text);  // may be called frequently
}
