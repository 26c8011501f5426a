/*
 * Orders contact names by last name and then first name, both compared case-insensitively, so
 * lists of names can be sorted through Comparable.
 */
package solredor.MobileVoip.NonWidgets;

public class ContactName implements Comparable {

	public String firstName;
	public String lastName;

	@Override
	public int compareTo(Object o)
	{
		// The raw Comparable cast means comparing against an object that is not a ContactName
		// throws ClassCastException.
		return compareNames((ContactName)o);
	}

	public ContactName(String f, String l)
	{
		firstName = f;
		lastName = l;
	}

	public int compareNames(ContactName right)
	{
		int result;
		// Equal last names fall through to the first names, where a null first name sorts before a
		// non-null one, so (null, Smith) comes before (Ann, Smith). Two null last names compare as
		// 0 without looking at first names.
		if (lastName != null && right.lastName != null && lastName.toLowerCase().compareTo(right.lastName.toLowerCase()) == 0)
		{
			if (right == null || right.firstName == null)
				result = (firstName == null) ? 0 : 1;
			else
			{
				if (firstName == null)
					result = -1;
				else
					result = firstName.toLowerCase().compareTo(right.firstName.toLowerCase());
			}
		}
		else
		{
			// An entry with a null last name is placed after one that has a last name.
			if (lastName == null)
				result = (right.lastName == null) ? 0 : 1;
			else if (right.lastName == null)
				result = -1;
			else
				result = lastName.toLowerCase().compareTo(right.lastName.toLowerCase());
		}
		return result;
	}
}
