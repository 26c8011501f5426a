package GarleLin;

/**
 * Thrown when an engine call answers with a non-zero error code.
 */
public class VCCBException extends Exception
{
	public VCCBException(int iErrorCode)
	{
		super("VCCB error code " + iErrorCode);
	}
}
