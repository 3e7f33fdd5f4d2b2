/**
 * A step table cell: the text shown, the bar length in percent, and whether the step is struck
 * out as bad.
 */
class XiValue
{
	public String valueString = "";
	public float valueFloat = 0;
	public boolean strikeout = false;
}
