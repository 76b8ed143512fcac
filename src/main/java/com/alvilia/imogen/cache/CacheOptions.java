/*
 * Holds four settings for a PropertyAccessor subclass: window, check and shrink flags and a help
 * string, each with its own getter and setter.
 */
package com.alvilia.imogen.cache;

import com.alvilia.imogen.PropertyAccessor;

public class CacheOptions
    extends PropertyAccessor
{
    private boolean _window;
    private String _help;
    private boolean _check;
    private boolean _shrink;

    public CacheOptions() {
        // Window is the only setting that starts true; check and shrink start false and help
        // starts null.
        _window = true;
    }

	public void setWindow(boolean window) {
		_window = window;
	}

	public boolean isWindow() {
		return _window;
	}

	public void setHelp(String help) {
		_help = help;
	}

	public String getHelp() {
		return _help;
	}

    public void setCheck(boolean check) {
        this._check = check;
    }

    public boolean isCheck() {
        return _check;
    }

    public void setShrink(boolean shrink) {
        this._shrink = shrink;
    }

    public boolean isShrink() {
        return _shrink;
    }
}
