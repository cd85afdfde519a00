/*
 * Holds an archive-restore job: storage class, retrieval tier, status, job id, restore days and
 * check timestamps, all round-tripped through the comma-separated options string. tryStart adds
 * gates after the base start check. An in-progress job runs only when isRetrievalCheckDue finds a
 * poll of its retrieval due. A not-started or pooling job runs only while withinQuota allows it.
 * The quota counters are static, so every instance shares them; withinQuota resets and reads them,
 * and chargeQuota adds to them.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public final class GlacierRestoreSettings extends TransferJob
{	
	/*------------------------------------------------------------------------*/
	
	/* Retrieval check interval by storage class and retrieval tier */
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED = 60 * 1000L;
	/**
	 * With the expedited value above, these are the minimum gaps between checks that
	 * getRetrievalIntervalMs returns; Deep Archive has no expedited entry.
	 */
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD = 30 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK = 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD = 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK = 120 * 60 * 1000L;
	
	/* After 2 days */
	public static final long RETRIEVAL_INTERVAL_EXPIRED = 2 * 24 * 60 * 60 * 1000L;
	
	/**
	 * MIN/MAX pairs are offsets from jobDate that isRetrievalCheckDue turns into its expected
	 * completion window; for example, Glacier Standard spans 3 h to 5 h after the job date.
	 */
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MIN = 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MAX = 5 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN = 3 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX = 5 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MIN = 5 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MAX = 12 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MIN = 9 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MAX = 15 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MIN = 36 * 60 * 60 * 1000L;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MAX = 60 * 60 * 60 * 1000L;
	
	/*------------------------------------------------------------------------*/
	/* Glacier job configuration */
	public String storageClass = "GLACIER";		//GLACIER or DEEP_ARCHIVE
	/**
	 * 0, 1 and 2 map to Standard, Expedited and Bulk as in getTierName; other values make
	 * getTierName throw.
	 */
	public short tier = GLACIER_RETRIEVE_TIER_STANDARD;
	/**
	 * Persisted as gjsc; this class tests it for INPROGRESS, POOLING, NOT_STARTED and FAILED.
	 */
	public short jobStatus = GLACIER_STATUS_NOT_STARTED;
	/**
	 * While null, isRetrievalCheckDue reports nothing due, so an in-progress job without a date
	 * never starts.
	 */
	public Date jobDate = null;
	/**
	 * Null means no check has happened yet, so the first check becomes due once the earliest
	 * expected completion has passed.
	 */
	public Date lastCheckDate = null;
	/**
	 * setRestoreDays keeps the value positive, and toOptionsString always writes it as grd.
	 */
	public int restoreDays = GLACIER_RESTORE_DEFAULT_DAYS;
	/**
	 * Read and written through the overridden getJobId and setJobId; clearJobState drops it only
	 * for a failed job.
	 */
	public String glacierJobId = null;
	public static final int GLACIER_RESTORE_DEFAULT_DAYS = 7;
	public boolean ignoreRetrieval = false;
	
	public boolean useFxp = false;
	
	/*------------------------------------------------------------------------*/
	/* Glacier restore quota tracking */
	private static long windowUsage = 0;
	/**
	 * Static totals, so every restore job counts against the same window and period; they are
	 * compared with limits built as megabytes times 1024 * 1024.
	 */
	private static long periodUsage = 0;
	/**
	 * Starting at zero, the first withinQuota call with t above 3615000 resets the window, and the
	 * period too when t is above 14460000.
	 */
	private static long windowStart = 0;
	private static long periodStart = 0;
	
	public GlacierRestoreSettings()
	{
		super();
		
		this.extensionType = EXTENSION_RESTORE_OBJECT;
	}
	
	@Override
	public synchronized final boolean tryStart(boolean checkTask, long t)
	{
		// The base check runs first, and a refusal there returns at once without touching running.
		boolean canrun = super.tryStart(checkTask, t);
		
		if (!canrun) return false;
		
		// An in-progress job is never quota-checked; it only starts to poll its retrieval when a
		// check is due.
		if (this.jobStatus == GLACIER_STATUS_INPROGRESS)
		{
			/* See if it is time to check the retrieval job */
			boolean due = isRetrievalCheckDue(
					this.storageClass, this.jobDate,
					this.lastCheckDate, this.tier, t);
			
			if (due) return true;
			
			// The base check accepted, so running is put back to false to leave the job idle until
			// a later call finds the check due.
			this.running = false;
			return false;
		}
		
		// Only NOT_STARTED and POOLING are quota-checked; a status other than those and INPROGRESS
		// starts without a check.
		if (this.jobStatus == GLACIER_STATUS_POOLING || this.jobStatus == GLACIER_STATUS_NOT_STARTED)
		{
			if (!this.withinQuota(t))
			{
				this.running = false;
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Adds the same size estimate that withinQuota tests to both totals: the range length when a
	 * range is set, otherwise the whole source size.
	 */
	public synchronized final void chargeQuota()
	{
		long amount = this.sourceSite.getTotalSize();
		if (this.getRange() != null) amount = this.getRange().getLength();
		GlacierRestoreSettings.periodUsage += amount;
		GlacierRestoreSettings.windowUsage += amount;
	}
	
	/**
	 * Limits are read on each call. For example, glacierQuotaWindowMb of 100 gives a window limit
	 * of 104857600 and a period limit of 419430400.
	 */
	private final synchronized boolean withinQuota(long t)
	{
		/* Glacier restore quota */
		final AppSettings SET = AppSettings.getInstance();
		// With the quota disabled every job passes, and the counters are neither reset nor read.
		if (!SET.glacierQuotaEnabled) return true;

		final long MB = 1024 * 1024;
		final long WINDOW_MAX = (long)AppSettings.getInstance().glacierQuotaWindowMb * MB;
		final long PERIOD_MAX = WINDOW_MAX * 4; /* x4 of the window size */

		//Reset window
		if (t - GlacierRestoreSettings.windowStart > 3615000)
		{
			// More than 3615000 ms (60 min 15 s) since the window began, so a new window starts at
			// t.
			GlacierRestoreSettings.windowUsage = 0;
			GlacierRestoreSettings.windowStart = t;
			
			//Reset period if needed
			if (t - GlacierRestoreSettings.periodStart > 14460000)
			{
				// The period is tested only when the window resets, so it rolls over at the first
				// window reset after more than 14460000 ms since periodStart.
				GlacierRestoreSettings.periodUsage = 0;
				GlacierRestoreSettings.periodStart = t;
			}
		}

		// With nothing used in the period, any job passes whatever its size, even one above
		// PERIOD_MAX.
		if (GlacierRestoreSettings.periodUsage == 0) return true;

		/* Will this job fit in the quota? */ 
		long estsize = this.sourceSite.getTotalSize();
		if (this.getRange() != null) estsize = this.getRange().getLength();

		// With a 100 MB window, windowUsage of 80 MB and a 30 MB job fail the window test (110 >
		// 100) and are refused because the window is not empty. The same job at windowUsage 0
		// passes, provided the period total stays within 400 MB.
		if (GlacierRestoreSettings.periodUsage + estsize <= PERIOD_MAX)
		{
			if (GlacierRestoreSettings.windowUsage + estsize <= WINDOW_MAX) return true;

			//If the job is bigger than WINDOW_MAX and it's the first job in the
			//window, allow it to go through
			if (GlacierRestoreSettings.windowUsage == 0) return true;

			return false;
		}

		return false;
	}

	public final void setRestoreDays(int days)
	{
		// Zero or negative days leave the current value unchanged.
		if (days > 0) this.restoreDays = days;
	}

	/**
	 * Only a FAILED job status is reset: the job id is dropped and the status returns to the default
	 * NOT_STARTED.
	 */
	public final void clearJobState()
	{
		if (this.jobStatus == GLACIER_STATUS_FAILED)
		{
			this.glacierJobId = null;
			this.jobStatus = GLACIER_STATUS_NOT_STARTED;
		}
	}

	@Override
	public final void setJobId(String id)
	{
		// The id lives in glacierJobId, which toOptionsString writes as gjid.
		this.glacierJobId = id;
	}

	@Override
	public final String getJobId()
	{
		return this.glacierJobId;
	}

	public final String getTierName()
	{
		switch (this.tier)
		{
		case GLACIER_RETRIEVE_TIER_STANDARD:
			return "Standard";
		case GLACIER_RETRIEVE_TIER_EXPEDITED:
			return "Expedited";
		case GLACIER_RETRIEVE_TIER_BULK:
			return "Bulk";
		}
		
		throw new IllegalArgumentException("Unkown Tier: " + tier);
	}
	
	/* Whether the retrieval job should be checked now */
	private static boolean isRetrievalCheckDue(String gsc, Date jobDate, Date lastCheckDate, short tier, long t)
	{
		// Without a job date there is no window to measure from, so no check is due.
		if (jobDate == null) return false;
		
		long earliest;
		long latest;
		
		// Glacier picks a window by tier, and any tier besides expedited or bulk gets the standard
		// window. Deep Archive has only bulk and a standard fallback, so an expedited tier gets
		// the standard window there. Any other class throws.
		if ("GLACIER".equals(gsc))
		{
			switch (tier)
			{
			case GLACIER_RETRIEVE_TIER_EXPEDITED:
				earliest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MIN;
				latest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MAX;
				break;
				
			case GLACIER_RETRIEVE_TIER_BULK:
				earliest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MIN;
				latest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MAX;
				break;
				
			default:
				earliest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN;
				latest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX;
				break;
			}
		}
		else if ("DEEP_ARCHIVE".equals(gsc))
		{
			switch (tier)
			{
			case GLACIER_RETRIEVE_TIER_BULK:
				earliest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MIN;
				latest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MAX;
				break;
				
			default:
				earliest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MIN;
				latest = jobDate.getTime() + GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MAX;
				break;
			}
		}
		else
		{
			throw new IllegalArgumentException("Unknown Glacier retrieval storage class: " + gsc);
		}
		
		// First check: due as soon as t is past the earliest expected completion.
		if (lastCheckDate == null) return t > earliest;
		
		// For Glacier Standard with jobDate at 0: earliest 3 h, latest 5 h, middle 4 h, and
		// lateEnd 5 h plus half the 2 h span, so 6 h.
		long middle = (earliest + latest) / 2;
		long lateEnd = latest + (latest - earliest) / 2;
		
		//Within the expected completion window only check from its middle on
		if (lastCheckDate.getTime() >= earliest && lastCheckDate.getTime() <= lateEnd && t <= lateEnd)
		{
			// Inside the window, checks wait for the middle and then need more than the polling
			// interval since the last one. For Glacier Standard, a last check at 3 h 10 min makes
			// nothing due before 4 h.
			return t >= middle && t - lastCheckDate.getTime() > getRetrievalIntervalMs(gsc, tier);
		}
		
		// Outside that window, including once t passes lateEnd, only the plain polling interval
		// decides.
		return t - lastCheckDate.getTime() > getRetrievalIntervalMs(gsc, tier);
	}
	
	 /* Current check interval*/
	private static long getRetrievalIntervalMs(String gsc, short tier)
	{
		// The Glacier Standard interval is the default. It stays for a Glacier tier other than
		// expedited or bulk, and for an unknown class, which only logs a warning where
		// isRetrievalCheckDue throws.
		long interval = GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD;

		if ("GLACIER".equals(gsc))
		{
			switch (tier)
			{
			case GLACIER_RETRIEVE_TIER_EXPEDITED:
				interval = GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED;
				break;

			case GLACIER_RETRIEVE_TIER_BULK:
				interval = GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK;
				break;
			}
		}
		else if ("DEEP_ARCHIVE".equals(gsc))
		{
			switch (tier)
			{
			case GLACIER_RETRIEVE_TIER_BULK:
				interval = GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK;
				break;

			default:
				interval = GlacierRestoreSettings.CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD;
				break;
			}
		}
		else
		{
			LOG.warn("Unknown Glacier retrieval storage class: " + gsc);
		}

		return interval;
	}
	
	@Override
	public final void applyOptions(HashMap options)
	{
		// Only keys present in the map change a field; absent keys leave the current values.
		super.applyOptions(options);
		
		if (options.containsKey("gjsc"))
		{
			this.jobStatus = OptionParser.parseShort((String)options.get("gjsc"), GLACIER_STATUS_NOT_STARTED);
		}
		
		if (options.containsKey("gjcd"))
		{
			// 0L is the fallback given to parseLong; when it is used, the date is the epoch rather
			// than null, so isRetrievalCheckDue still builds a window.
			this.jobDate = new Date(OptionParser.parseLong((String)options.get("gjcd"), 0L));
		}
		
		if (options.containsKey("glcd"))
		{
			this.lastCheckDate = new Date(OptionParser.parseLong((String)options.get("glcd"), 0L));
		}
		
		if (options.containsKey("gsc"))
		{
			this.storageClass = OptionParser.parseString((String)options.get("gsc"), "GLACIER");
		}
		
		if (options.containsKey("grt"))
		{
			this.tier = OptionParser.parseShort((String)options.get("grt"), GLACIER_RETRIEVE_TIER_STANDARD);
		}
		
		if (options.containsKey("grd"))
		{
			int days = OptionParser.parseInt((String)options.get("grd"), GlacierRestoreSettings.GLACIER_RESTORE_DEFAULT_DAYS);
			// A non-positive value keeps the previous restoreDays; setRestoreDays repeats the same
			// test.
			if (days > 0) this.setRestoreDays(days);
		}
		
		if (options.containsKey("gjid"))
		{
			this.setJobId((String)options.get("gjid"));
		}
		
		if (options.containsKey("gir"))
		{
			this.ignoreRetrieval = OptionParser.parseBoolean((String)options.get("gir"), false);
		}
		
		if (options.containsKey("lfxp"))
		{
			this.useFxp = OptionParser.parseBoolean((String)options.get("lfxp"), false);
		}
	}
	
	@Override
	public final String toOptionsString()
	{
		String tmp = "";

		tmp += super.toOptionsString();
		
		// Status and restore days are always written. Storage class and tier are written only when
		// they differ from GLACIER and Standard, and the flags only when true, as T.
		if (tmp.length() > 0) tmp += ",";
		tmp += "gjsc=" + this.jobStatus;
		
		if (this.jobDate != null)
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "gjcd=" + Long.toString(this.jobDate.getTime());
		}
		
		if (this.lastCheckDate != null)
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "glcd=" + Long.toString(this.lastCheckDate.getTime());
		}
		
		if (!"GLACIER".equals(this.storageClass))
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "gsc=" + this.storageClass;
		}
		
		if (this.tier != GLACIER_RETRIEVE_TIER_STANDARD)
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "grt=" + this.tier;
		}
		
		if (tmp.length() > 0) tmp += ",";
		tmp += "grd=" + String.valueOf(this.restoreDays);
		
		if (this.glacierJobId != null)
		{
			if (tmp.length() > 0) tmp += ",";
			tmp += "gjid=" + this.glacierJobId;
		}
		
		if (this.ignoreRetrieval)
		{
			if (tmp.length() > 0) tmp += ",";
					tmp += "gir=T";
		}
		
		if (this.useFxp)
		{
			if (tmp.length() > 0) tmp += ",";
					tmp += "lfxp=T";
		}
		
		return tmp;
	}
}
