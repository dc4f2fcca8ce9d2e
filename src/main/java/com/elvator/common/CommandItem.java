package com.elvator.common;

/**
 * A command row: cmdStrId identifies the command (usually its string resource id), cmdStr is the
 * row text and cmdDes the optional second line (for example the current value of a setting).
 * It is also the command row of ListTouchFormActivity screens, where getId() is the command id.
 */
public class CommandItem extends DataItem implements ListTouchFormActivity.ListItem {
	public int cmdStrId;
	public String cmdStr;
	public String cmdDes;

	public CommandItem() {
	}

	public CommandItem(int cmdStrId, String cmdStr) {
		this(cmdStrId, cmdStr, null);
	}

	public CommandItem(int cmdStrId, String cmdStr, String cmdDes) {
		this.cmdStrId = cmdStrId;
		this.cmdStr = cmdStr;
		this.cmdDes = cmdDes;
	}

	@Override
	public int getId() {
		return cmdStrId;
	}

	@Override
	protected String getItem() {
		return cmdStr;
	}

	@Override
	protected String getDescription() {
		return cmdDes == null ? "" : cmdDes;
	}
}
