/*
 * Writes balance log lines and keeps errors and warnings as bal_error_log records. Messages with
 * "{}" placeholders are filled in order by format, and texts are cut to 2000 characters before
 * storing. saveError and saveWarn first log and then call save, which writes the record in a new
 * transaction and swallows its own failures. The SQL helpers walk a throwable's cause chain to
 * tell duplicate-key and deadlock errors apart from others.
 */
package kd.bos.bal.common;

import java.sql.SQLException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 余额日志工具类：写日志，并把错误和警告存入bal_error_log
 *
 */
public class BalLogUtil {
	private static final Log LOG = LogFactory.getLog(BalLogUtil.class);

	public static void info(String msg) {
		LOG.info(msg);
	}

	/**
	 * Each "{}" in the message takes the next argument in turn.
	 */
	public static void info(String msg, Object... args) {
		LOG.info(format(msg, args));
	}

	public static void warn(String msg) {
		LOG.warn(msg);
	}

	public static void warn(String msg, Object... args) {
		LOG.warn(format(msg, args));
	}

	public static void error(String msg, Throwable t) {
		LOG.error(msg, t);
	}

	public static void error(String cls, String param, String method, Throwable t) {
		// Produces a line of the form "Cls.method error, param = p", with the throwable attached.
		LOG.error(cls + "." + method + " error, param = " + param, t);
	}

	/**
	 * Logs the error and stores it in bal_error_log in a transaction of its own; never throws.
	 */
	public static void saveError(String cls, String param, String method, Throwable t) {
		error(cls, param, method, t);
		// The stored text is the whole cause chain, not only the top message, cut to 2000
		// characters.
		save("error", cls, param, method, parseMsg(t, 2000));
	}

	/**
	 * Logs the warning and stores it in bal_error_log in a transaction of its own; never throws.
	 */
	public static void saveWarn(String cls, String param, String method, String msg) {
		warn(cls + "." + method + " warn, param = " + param + ", msg = " + msg);
		save("warn", cls, param, method, cut(msg, 2000));
	}

	private static void save(String type, String cls, String param, String method, String msg) {
		// The record is written in a transaction of its own rather than in whatever transaction
		// the caller holds.
		try (TXHandle tx = TX.requiresNew("BalLogUtil.save")) {
			try {
				DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bal_error_log");
				log.set("type", type);
				log.set("cls", cls);
				log.set("method", method);
				log.set("param", cut(param, 2000));
				log.set("msg", msg);
				log.set("createtime", new Date());
				SaveServiceHelper.save(new DynamicObject[] { log });
			} catch (Throwable e) {
				// A failed save marks the new transaction for rollback so no partial record is
				// committed. The outer catch covers failures in opening or closing the transaction
				// itself.
				tx.markRollback();
				LOG.error("BalLogUtil.save error", e);
			}
		} catch (Throwable e) {
			LOG.error("BalLogUtil.save error", e);
		}
	}

	/**
	 * The messages of the throwable and its causes, joined and cut to maxLen characters.
	 */
	public static String parseMsg(Throwable t, int maxLen) {
		StringBuilder msg = new StringBuilder();
		// Each step moves to the cause. A throwable that names itself as its cause ends the walk
		// instead of repeating forever.
		for (Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause()) {
			if (msg.length() > 0) {
				msg.append(" <- ");
			}
			// A RuntimeException "x" caused by an SQLException "y" gives
			// "java.lang.RuntimeException: x <- java.sql.SQLException: y". A missing message
			// prints as null.
			msg.append(e.getClass().getName()).append(": ").append(e.getMessage());
		}
		return cut(msg.toString(), maxLen);
	}

	/**
	 * True when a duplicate-key error stands anywhere in the cause chain.
	 */
	public static boolean isUniqueError(Throwable t) {
		return hasSqlError(t, "23505", 2601, 2627);
	}

	public static boolean isDeadLockError(Throwable t) {
		return hasSqlError(t, "40001", 1205, 1205);
	}

	private static boolean hasSqlError(Throwable t, String state, int code1, int code2) {
		for (Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause()) {
			if (e instanceof SQLException) {
				SQLException se = (SQLException) e;
				// A match on either the SQL state or one of the two vendor error codes is enough,
				// so the same check works across databases that report only one of them.
				if (state.equals(se.getSQLState()) || se.getErrorCode() == code1 || se.getErrorCode() == code2) {
					return true;
				}
			}
		}
		return false;
	}

	private static String format(String msg, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int i = 0;
		int at;
		// Placeholders are filled left to right until either the arguments or the placeholders run
		// out. format("a {} b {}", 1) appends "a 1", stops with from at 4, and then adds the rest,
		// giving "a 1 b {}". Extra arguments are dropped.
		while (args != null && i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
			sb.append(msg, from, at).append(args[i++]);
			from = at + 2;
		}
		return sb.append(msg.substring(from)).toString();
	}

	private static String cut(String s, int maxLen) {
		return s != null && s.length() > maxLen ? s.substring(0, maxLen) : s;
	}
}
