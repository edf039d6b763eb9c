/*
 * Forwards DAO lifecycle events to child listeners and then, inside an HTTP request, stamps audit
 * fields on the entity. On PreCreate, creation time and creator id are filled only when they are
 * still unset. On PreUpdate, update time and updater id are overwritten every time. GeliOrm
 * supplies a setter per entity type, and a null setter means that field is skipped.
 */
package org.ralberex.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;
import org.springframework.util.StringUtils;

public class GeliDaoListener implements DaoListener {
	Class entityType;
	List<DaoListener> listenerList = new ArrayList<DaoListener>();
	
	public GeliDaoListener(Class entityType){
		this.entityType = entityType;
	}

	public void addListener(DaoListener listener){
		listenerList.add(listener);
	}
	
	public Class getEntityType() {
		return entityType;
	}

	public void onEvent(Event event, Object entity) {
		// Walks the list from last to first, so the most recently added listener sees the event
		// first.
		for (int i = listenerList.size() - 1; i > -1; i--){
			listenerList.get(i).onEvent(event, entity);
		}
		
		Env env = EnvUtils.getEnv();
		// Without a current request no stamping happens at all, although the child listeners above
		// have already run.
		if (env.getRequest() == null){
			return;
		}
		
		GeliOrm geliOrm = env.getBean(GeliOrm.class);
		switch(event){
			case PreCreate:
				ValueSetter vs = geliOrm.getCreateAtSetter(entityType);
				if (vs != null && vs.getGetter().get(entity) == null){
					vs.setValue(entity, new Date());
				}
				vs = geliOrm.getCreateByIdSetter(entityType);
				GeliUser user = GeliSession.getCurrentUser();
				if (vs != null && user != null){
					Object value = vs.getGetter().get(entity);
					// Null, numeric zero and an empty string all count as unset, so an explicit
					// creator id survives. For example, a Long 0 is replaced by the current user's
					// id, while 42 is kept.
					if (value == null){
						vs.setValue(entity, user.getUserId());
					}else if (value instanceof Number && ((Number)value).longValue() == 0L){
						vs.setValue(entity, user.getUserId());
					}else if (value instanceof String && StringUtils.isEmpty(value)){
						vs.setValue(entity, user.getUserId());
					}
				}
				break;
			case PreUpdate:
				vs = geliOrm.getUpdateAtSetter(entityType);
				if (vs != null){
					vs.setValue(entity, new Date());
				}
				vs = geliOrm.getUpdateByIdSetter(entityType);
				user = GeliSession.getCurrentUser();
				if (vs != null && user != null){
					vs.setValue(entity, user.getUserId());
				}
				break;
		}
	}

}
