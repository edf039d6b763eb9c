package org.ralberex.dao;

import java.lang.reflect.Field;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ReflectionUtils;

/**
 * Sets one field of an entity, converting the value to the field's type (a long user id may go
 * into a long, Long or String field).
 */
public class ValueSetter {
	final Field field;
	final Getter getter;

	public ValueSetter(Field field) {
		ReflectionUtils.makeAccessible(field);
		this.field = field;
		this.getter = new Getter();
	}

	public void setValue(Object entity, Object value) {
		ReflectionUtils.setField(field, entity,
				DefaultConversionService.getSharedInstance().convert(value, field.getType()));
	}

	public Getter getGetter() {
		return getter;
	}

	public class Getter {
		public Object get(Object entity) {
			return ReflectionUtils.getField(field, entity);
		}
	}
}
