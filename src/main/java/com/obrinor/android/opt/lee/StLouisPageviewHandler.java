/*
 * Reports pageviews and content shares for one publication through the inherited tracker.
 * configure extends the base setup with a publication unit and a channel built from it. Each
 * report clears the tracker variables and confirms the configuration. It then fills category,
 * hierarchy and content fields from the block tree indexed by setHierarchy and sends the hit.
 */
package com.obrinor.android.opt.lee;

import com.obrinor.android.common.Logger;
import com.obrinor.android.managers.PageviewHandler;
import com.obrinor.android.managers.SettingsManager;
import com.obrinor.android.opt.AbstractOmniturePageViewHandler;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

import java.util.ArrayList;
import java.util.List;

public class StLouisPageviewHandler  extends AbstractOmniturePageViewHandler implements PageviewHandler {

	private String pubunit;
	private String channel;

	@Override
	protected boolean configure() {
		boolean ret = false;
		if (super.configure()) {
			
			// A missing or empty unit falls back to news, which gives the channel news-Android.
			pubunit = api.getUserPreferences().getValue("omniture_pubunit", "");
			if (!isValid(pubunit)) {
				pubunit = "news";
			}
			
			channel = String.format("%s-Android", pubunit);
			
			omniture.dc = "112";
			// The tracker's server field carries the publication name, which falls back to the
			// locale name in the base configure.
			omniture.server = pubname;
			
			ret = true;
		}

		return ret;
	}
	
	@Override
	public void reportPageview(DisplayBlock block, ContentItem item, boolean inLightbox, DisplayBlock brNewsBlock, SettingsManager.CategoryLayoutMode mode) {
		// Cleared before the configuration check so values from the previous hit are not sent
		// again, even when this call returns early.
		omniture.clearVars();
		
		if (!ensureConfiguration()) {
			Logger.logWarning("St.Louis Omniture not configured, page reporting disabled");
			return;
		}
		
		String title = item == null ? null : item.getTitle();
		String creator = item == null ? null : item.getCreator();
		String media = item == null ? null : item.getExternalId();
		// block must be non-null. An item page takes its page name, title and author from the
		// item's external id, title and creator, while a category page uses Index and the block
		// name.
		String name = block.getName();
		
		if (!isValid(name)) {
			name = String.format("Category %d (Name Unknown)", block.getId());
		}
		
		String page = "Index", pageTitle = name, pageAuthor = name;
		
		if (item != null) {
			page = media;
			pageTitle = title;
			pageAuthor = creator;
		}
		
		// Build ancestors path, stopping below the root block
		
		DisplayBlock b = block;
		
		List<DisplayBlock> blocks = new ArrayList<DisplayBlock>();
		while (b != null) {
			blocks.add(b);
			
			// The walk climbs parents through the index and ends when a parent is not indexed or
			// has parent id 0, so the root is left out. For example, if root R (parent 0) holds A,
			// which holds B, then starting from B the list becomes B, A.
			b = getDisplayBlock(b.getParentId());
			
			if (b != null && b.getParentId() == 0) {
				b = null;
			}
		}
		
		// Names are appended from the top collected ancestor down and lowercased, e.g. Example
		// Media Group, pub, news-Android, a, b.
		String hier = String.format("Example Media Group, %s, %s", pubname, channel);
		
		for (int i = blocks.size() - 1; i >= 0; --i) {
			String catName = blocks.get(i).getName();
			if (!isValid(catName)) {
				catName = String.format("category %d", blocks.get(i).getId());
			}
			else {
				catName = catName.toLowerCase();
			}
			hier += ", " + catName;
		}
		
		String cat1 = null, cat2 = null, cat3 = null;

		// cat1 is the topmost collected block and cat2 and cat3 the next levels down; unlike hier
		// they keep their original case. A block with no collected ancestors sets only cat1.
		if (blocks.size() > 0) {
			int i = blocks.size() - 1;
			cat1 = blocks.get(i).getName();
			if (!isValid(cat1)) {
				cat1 = String.format("category %d", blocks.get(i).getId());
			}
		}

		if (blocks.size() > 1) {
			int i = blocks.size() - 2;
			cat2 = blocks.get(i).getName();
			if (!isValid(cat2)) {
				cat2 = String.format("category %d", blocks.get(i).getId());
			}
		}

		if (blocks.size() > 2) {
			int i = blocks.size() - 3;
			cat3 = blocks.get(i).getName();
			if (!isValid(cat3)) {
				cat3 = String.format("category %d", blocks.get(i).getId());
			}
		}

		blocks.clear();
		
		omniture.channel = channel;
		omniture.events = "pageview";
		
		omniture.pageName = page;
		omniture.hier1 = hier;

		omniture.prop1 = cat1;
		omniture.prop2 = cat2;
		omniture.prop3 = cat3;
		omniture.prop7 = pageTitle;
		omniture.prop8 = pageAuthor;
		
		String ret = omniture.track();
		Logger.logDebug("Reported Omniture pageview, return:" + ret);
	}
	
	@Override
	public void reportShare(DisplayBlock b, ContentItem item, String platform) {
		omniture.clearVars();

		if (!ensureConfiguration()) {
			Logger.logWarning("St.Louis Omniture not configured, share reporting disabled");
			return;
		}
		
		String title = item == null ? null : item.getTitle();
		String creator = item == null ? null : item.getCreator();
		String media = item == null ? null : item.getExternalId();
		
		omniture.channel = channel;
		omniture.events = "share";
		
		omniture.linkType = "o";
		omniture.linkName = "Content Share";
		
		// b and its content type must be non-null; the share type argument goes to prop30.
		omniture.prop20 = b.getContentType().toLowerCase();
		omniture.prop21 = b.getName();
		omniture.prop22 = media;
		omniture.prop23 = title;
		omniture.prop24 = creator;
		omniture.prop30 = platform;
		
		// Sent as a custom link hit of type o rather than as a pageview.
		String ret = omniture.trackLink(null, "o", "Content Share");
		Logger.logDebug("Reported Omniture share for " + b.getName() + ", with id:" + b.getId() + ", return:" + ret);
	}
}
