/*
 * A sync transfer job whose settings are parsed into a fresh ItemOptions on each applyOptions call
 * and written back through that object's own toOptionsString. Each call replaces the whole object,
 * so a setting missing from the map returns to the fallback given here or to the ItemOptions
 * default, never to the earlier value.
 */
package unnamed;

import java.util.HashMap;

public final class ItemSettings extends TransferJob
{
	public ItemOptions options = null;
	
	public ItemSettings()
	{
		super();
		
		this.extensionType = EXTENSION_SYNC;
	}
	
	@Override
	public final void applyOptions(HashMap o)
	{
		super.applyOptions(o);
		
		final ItemOptions opt = new ItemOptions();
		
		// These booleans are read even when their key is absent, with false as the fallback.
		final boolean isd = OptionParser.parseBoolean((String)o.get("isd"), false);
		opt.includeSubDir = isd;
		
		final boolean fsl = OptionParser.parseBoolean((String)o.get("fsl"), false);
		opt.followSymLinks = fsl;
		
		//Case sensitive
		final boolean ics = OptionParser.parseBoolean((String)o.get("ics"), false);
		opt.setCaseSensitive(ics);
		
		//File move
		if (o.containsKey("am"))
		{
			final boolean am = OptionParser.parseBoolean((String)o.get("am"), false);
			// am=true selects mode 2, but an md key, applied afterwards, overrides it.
			if (am) opt.setMode(2);
		}
		
		//Mode
		if (o.containsKey("md"))
		{
			final int md = OptionParser.parseInt((String)o.get("md"), 0);
			opt.setMode(md);
		}
		
		//Delete unnecessary
		final boolean du = OptionParser.parseBoolean((String)o.get("du"), false);
		opt.deleteUnnecessary = du;
		
		//Ignore date
		final boolean id = OptionParser.parseBoolean((String)o.get("id"), false);
		opt.ignoreDate = id;
		
		//Compare content
		final boolean cc = OptionParser.parseBoolean((String)o.get("cc"), false);
		opt.compareContent = cc;
		
		//Overwrite when mirror
		final boolean owm = OptionParser.parseBoolean((String)o.get("owm"), false);
		opt.overwriteWhenMirror = owm;
		
		//Include mask
		if (o.containsKey("im"))
		{
			final String im = OptionParser.parseString((String)o.get("im"), "");
			opt.setIncludeMask(im);
		}
		
		//Exclude mask
		if (o.containsKey("em"))
		{
			final String em = OptionParser.parseString((String)o.get("em"), "");
			opt.setExcludeMask(em);
		}
		
		//Filter last modified
		final boolean ifl = OptionParser.parseBoolean((String)o.get("ifl"), false);
		opt.filterLastModified = ifl;
		
		//Last modified interval count
		if (o.containsKey("lic"))
		{
			// The fallback count 1 and type 0 apply only when the key is present; otherwise the
			// ItemOptions defaults stay.
			final int intervalCount = OptionParser.parseInt((String)o.get("lic"), 1);
			opt.lastModifiedIntervalCount = intervalCount;
		}
		
		//Last modified interval type
		if (o.containsKey("lit"))
		{
			final int intervalType = OptionParser.parseInt((String)o.get("lit"), 0);
			opt.lastModifiedIntervalType = intervalType;
		}
		
		if (o.containsKey("lfxp"))
		{
			final boolean fxp = OptionParser.parseBoolean((String)o.get("lfxp"), false);
			opt.useFxp = fxp;
		}
		
		// The field changes only once every setting is applied, going straight from the previous
		// object to the completed one.
		this.options = opt;
	}

	@Override
	public final String toOptionsString()
	{
		String tmp = "";
		
		tmp += super.toOptionsString();
		
		// Before any applyOptions call options is null, and only the base options are written.
		if (this.options != null)
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += this.options.toOptionsString();
		}

		return tmp;
	}
}
