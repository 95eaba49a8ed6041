/*
 * Callback that receives an updated `Spark` together with an object id and a badge-update flag.
 */
package com.galtavia.backstage;

import com.galtavia.backstage.data.Spark;

public interface SparkUpdateListener {
	public abstract void sparkUpdated(Spark spark, long objectId, boolean toUpdateBadges);
}
