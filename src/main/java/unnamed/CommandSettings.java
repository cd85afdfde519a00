/*
 * A send-command transfer job that adds a command string. The string is taken raw from the "cmd"
 * key and serialized after the base options unless it is null or empty.
 */
package unnamed;

import java.util.HashMap;

public final class CommandSettings extends TransferJob
{
	public String command = null;

	public CommandSettings()
	{
		super();
		
		this.extensionType = EXTENSION_SEND_COMMAND;
	}
	
	@Override
	public final void applyOptions(HashMap options)
	{
		super.applyOptions(options);
		
		if (options.containsKey("cmd"))
		{
			// The value is stored without parsing, so an empty "cmd" is kept here but dropped
			// again by toOptionsString.
			this.command = (String)options.get("cmd");
		}
	}
	
	@Override
	public final String toOptionsString()
	{
		String tmp = "";
		
		tmp += super.toOptionsString();
		
		if (this.command != null && !this.command.equals(""))
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "cmd=" + OptionParser.escape(this.command);
		}

		return tmp;
	}

}
