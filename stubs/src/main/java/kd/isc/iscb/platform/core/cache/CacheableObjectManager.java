// Replacement for the base platform's cache of objects built from entity rows: an object is built once by the factory of its class and built again when its row changes.
package kd.isc.iscb.platform.core.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Factories come from META-INF/services (java.util.ServiceLoader) and from registerFactory, which
 * classes call in their static blocks: the target class is initialised before its factory is looked
 * for. Objects are loaded through the data layer by the factory's entityType(). Each cached object
 * keeps the text of its stored row; a get builds it again once the row has changed or gone. Objects
 * that it holds are not built again with it.
 */
public class CacheableObjectManager {
	private static final Map<Class<?>, CacheableObjectFactory<?>> FACTORIES = new ConcurrentHashMap<>();
	private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
	private static volatile boolean servicesLoaded;

	public static <T> T get(Class<T> target, long id) {
		CacheableObjectFactory<?> factory = factoryOf(target);
		String key = target.getName() + "#" + id;
		String entity = factory.entityType();
		// taken before the row is loaded, so that a change made meanwhile is seen at the next get
		String stamp = stamp(entity, id);
		Entry entry = CACHE.get(key);
		if (entry == null || stamp == null || !stamp.equals(entry.stamp)) {
			entry = new Entry(stamp, factory.create(BusinessDataServiceHelper.loadSingle(id, entity)));
			CACHE.put(key, entry);
		}
		return target.cast(entry.value);
	}

	/**
	 * The object of the row with the number; throws when there is none.
	 */
	public static <T> T getByNumber(Class<T> target, String number) {
		String entity = factoryOf(target).entityType();
		DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (row == null) {
			throw new IscBizException(String.format("%s: no row with number %s", entity, number));
		}
		return get(target, row.getLong("id"));
	}

	public static void registerFactory(CacheableObjectFactory<?> factory) {
		FACTORIES.put(factory.target(), factory);
	}

	private static CacheableObjectFactory<?> factoryOf(Class<?> target) {
		CacheableObjectFactory<?> factory = FACTORIES.get(target);
		if (factory == null) {
			loadServices();
			try {
				Class.forName(target.getName(), true, target.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			factory = FACTORIES.get(target);
			if (factory == null) {
				throw new IllegalArgumentException("no cacheable-object factory of " + target.getName());
			}
		}
		return factory;
	}

	private static synchronized void loadServices() {
		if (!servicesLoaded) {
			for (CacheableObjectFactory<?> factory : ServiceLoader.load(CacheableObjectFactory.class)) {
				registerFactory(factory);
			}
			servicesLoaded = true;
		}
	}

	/** The values of the stored row, or null when there is none. */
	private static String stamp(String entity, long id) {
		String sql = "SELECT * FROM " + EntityTypes.table(Orm.type(entity)) + " WHERE fid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				StringBuilder s = new StringBuilder();
				for (int i = 1, n = rs.getMetaData().getColumnCount(); i <= n; i++) {
					s.append(rs.getString(i)).append('\u0001');
				}
				return s.toString();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DbUtil.close(cn);
		}
	}

	private static final class Entry {
		private final String stamp;
		private final Object value;

		Entry(String stamp, Object value) {
			this.stamp = stamp;
			this.value = value;
		}
	}
}
