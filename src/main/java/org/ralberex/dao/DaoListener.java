package org.ralberex.dao;

/**
 * Told by GeliDao before an entity is created or updated.
 */
public interface DaoListener {
	enum Event {
		PreCreate, PreUpdate
	}

	void onEvent(Event event, Object entity);
}
