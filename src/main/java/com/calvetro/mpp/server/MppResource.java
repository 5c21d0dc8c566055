/*
 * Fetches a named resource and copies each theme's behavior attributes into ThemeCache while the
 * answer is parsed.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.ThemeCache;

import org.xml.sax.Attributes;

/**
 * Fetches a resource (/resource), e.g. "res_config": its themes and their behaviors go into
 * ThemeCache, which the caller saves.
 */
public class MppResource extends MppServerBase {
	private final String mName;
	private String mTheme = null;

	public MppResource(ISupportProgress listener, String resourceList) {
		super(listener);
		mName = resourceList;
	}

	@Override
	public int getCallId() {
		return 328;
	}

	@Override
	protected String getPath() {
		return "resource";
	}

	@Override
	protected String getParams() {
		return param("name", mName);
	}

	@Override
	protected void onElement(String name, Attributes atts) {
		if (name.equals("theme")) {
			// The theme stays current for every behavior element that follows, until the next
			// theme element. It is not cleared when the theme element ends.
			mTheme = atts.getValue("name");
		} else if (name.equals("behavior") && mTheme != null) {
			// Each attribute is one behavior: <theme name="t"><behavior a="1" b="2"/> gives
			// setBehavior("t","a","1") and then setBehavior("t","b","2"). Behaviors that come
			// before any theme are dropped.
			for (int i = 0; i < atts.getLength(); i++)
				ThemeCache.getInstance().setBehavior(mTheme, atts.getLocalName(i), atts.getValue(i));
		}
	}
}
