/*
 * Scans the configured packages for @Entity classes and answers metadata questions about them:
 * lookup by upper-cased simple name, table name, column fields, key field and setters for the
 * audit fields. Column lists are built per class on first use and cached. Key and setter lookups
 * walk that cached list.
 */
package org.ralberex.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Knows the @Entity classes of the configured packages: their table, key field and columns. The
 * columns are the non-static fields of simple types (primitives, wrappers, String, Date).
 */
public class GeliOrm {
	final static Log LOG = LogFactory.getLog(GeliOrm.class);

	final Map<String, Class<?>> entityMap = new ConcurrentHashMap<String, Class<?>>();
	final Map<Class<?>, List<Field>> columnMap = new ConcurrentHashMap<Class<?>, List<Field>>();

	public void setEntityPackageList(List<String> entityPackageList) {
		// Passing false skips the default stereotype filters, so only the @Entity include filter
		// selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
		for (String pkg : entityPackageList) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
				// The default class loader is used here; a later class with the same simple name
				// in any scanned package replaces an earlier one.
				Class<?> type = ClassUtils.resolveClassName(bd.getBeanClassName(), null);
				// 以大写类名登记，如 "GELIUSER"
				entityMap.put(type.getSimpleName().toUpperCase(), type);
				LOG.debug("entity " + type.getName());
			}
		}
	}

	/** The entity type by its upper-cased simple class name, or null. */
	public Class<?> getEntityType(String name) {
		return entityMap.get(name);
	}

	public String getTableName(Class<?> type) {
		return type.getAnnotation(Entity.class).tableName();
	}

	public List<Field> getColumns(Class<?> type) {
		// The cached list is made accessible once and shared by all callers, so its order sets the
		// column order of inserts, list tables and form inputs.
		return columnMap.computeIfAbsent(type, t -> {
			List<Field> columns = new ArrayList<Field>();
			ReflectionUtils.doWithFields(t, f -> {
				ReflectionUtils.makeAccessible(f);
				columns.add(f);
			}, f -> !Modifier.isStatic(f.getModifiers()) && BeanUtils.isSimpleValueType(f.getType()));
			return columns;
		});
	}

	/** The name of the @Id field. */
	public String getKeyField(Class<?> type) {
		// Only simple-typed fields are searched, and the first field with @Id wins.
		for (Field f : getColumns(type)) {
			if (f.isAnnotationPresent(Id.class))
				return f.getName();
		}
		return null;
	}

	/**
	 * Each audit setter is null when the type has no simple-typed field with that exact name.
	 */
	public ValueSetter getCreateAtSetter(Class<?> type) {
		return getSetter(type, "createAt");
	}

	public ValueSetter getCreateByIdSetter(Class<?> type) {
		return getSetter(type, "createBy");
	}

	public ValueSetter getUpdateAtSetter(Class<?> type) {
		return getSetter(type, "updateAt");
	}

	public ValueSetter getUpdateByIdSetter(Class<?> type) {
		return getSetter(type, "updateBy");
	}

	private ValueSetter getSetter(Class<?> type, String name) {
		for (Field f : getColumns(type)) {
			if (f.getName().equals(name))
				return new ValueSetter(f);
		}
		return null;
	}
}
