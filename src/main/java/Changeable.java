/**
 * Told by a panel that the user has edited its data.
 */
interface Changeable
{
	void changed();
}
