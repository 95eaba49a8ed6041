/*
 * Turns XML nodes into Item objects and caches them by id in one static map, so the same record
 * parsed twice yields one shared object that is updated in place. get(Node) picks the class from
 * the node name, and for sparks also from the type attribute. getOrCreate looks the item up by
 * key, creates it if needed, and always re-parses it. clearCache drops every cached item.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;

import java.util.HashMap;

public class ItemFactory {
	/**
	 * Keyed by mediaId when that is non-zero, otherwise by id, so both kinds of key share one key
	 * space; the map is created on first use.
	 */
	private static HashMap<Long, Item> items;
	
	/**
	 * The first item stored under an id wins; later calls for the same id are ignored.
	 */
	public static void set(long id, Item item) {
		if (get(id) == null) {
			if (items == null) {
				items = new HashMap<Long, Item>();
			}
			items.put(id, item);
		}
	}
	
	public static Item get(long key) {
		return items == null ? null : items.get(Long.valueOf(key));
	}
	
	public static Item get(Node xmlNode, Class<? extends Item> expectedType) throws RuntimeException {
		Item item = get(xmlNode);
		// isInstance is false for null, so an unrecognised node name also throws here.
		if (!expectedType.isInstance(item)) {
			throw new RuntimeException("Wrong item type from XML: expected " + expectedType.getName() + " but XML gave " + xmlNode.getName() + " node");
		}
		return item;
	}
	
	public static Item get(Node xmlNode) throws RuntimeException {
		String xmlNodeName = xmlNode.getName();
		String xmlNodeType;
		if ("user".equals(xmlNodeName)) {
			return getOrCreate(xmlNode, UserItem.class); 
		} else if ("spark".equals(xmlNodeName)) {
			xmlNodeType = xmlNode.getAttribute("type");
			if ("audio".equals(xmlNodeType)) {
				return getOrCreate(xmlNode, SparkAudio.class);
			} else if ("video".equals(xmlNodeType)) {
				return getOrCreate(xmlNode, SparkVideo.class);
			} else if ("image".equals(xmlNodeType)) {
				return getOrCreate(xmlNode, SparkImage.class);
			} else {
				return getOrCreate(xmlNode, Spark.class);
			}
		} else if ("album".equals(xmlNodeName)) {
			return getOrCreate(xmlNode, Album.class);
		} else if ("song".equals(xmlNodeName)) {
			return getOrCreate(xmlNode, SongItem.class);
		}
		
		return null;
	}
	
	private static Item getOrCreate(Node xmlNode, Class<? extends Item> type) throws RuntimeException {
		long id;
		Item item = null;
		// Example: mediaId 42 and id 7 give key 42; no mediaId and id 7 give key 7. When both are
		// 0 the item is never cached, and each call returns a new object.
		long mediaId = xmlNode.getLongAttribute("mediaId", 0L);
		if (mediaId != 0) {
			id = mediaId;
		} else {
			id = xmlNode.getLongAttribute("id", 0L);
		}
		if (id > 0) {
			item = ItemFactory.get(id);
		}
		if (item == null) {
			try {
				// The target class needs an accessible no-argument constructor, as Album and
				// SongItem have.
				item = type.newInstance();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException("Failed to create " + type.getName());
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new RuntimeException("Failed to create " + type.getName());
			}
			item.parseIdentifiers(xmlNode);
			if (id > 0) {
				ItemFactory.set(id, item);
			}
		}
		// Runs for cached and new items alike, so a shared object takes the newest values. The
		// cache entry already exists by this point, so it remains even if parse throws.
		item.parse(xmlNode);
		return item;
	}
	
	public static void clearCache() {
		items = null;
	}

}
