/*
 * A sites-backup transfer job with one extra setting, a category. It is read from the "cat" key
 * over the base options and written back after the base job's options only when it is set.
 */
package unnamed;

import java.util.HashMap;

public final class CategorySettings extends TransferJob
{
	public String category = null;

	public CategorySettings()
	{
		super();
		
		this.extensionType = EXTENSION_SITES_BACKUP;
	}
	
	@Override
	public final void applyOptions(HashMap options)
	{
		super.applyOptions(options);
		
		if (options.containsKey("cat"))
		{
			this.category = OptionParser.parseString((String)options.get("cat"), "0");
		}
	}
	
	@Override
	public final String toOptionsString()
	{
		String tmp = "";
		
		tmp += super.toOptionsString();
		
		if (this.category != null)
		{
			// The comma is added only after a non-empty base string, so the result never starts
			// with a separator.
			if (tmp.length() > 0) tmp += ",";
			tmp += "cat=" + OptionParser.escape(this.category);
		}

		return tmp;
	}

}
