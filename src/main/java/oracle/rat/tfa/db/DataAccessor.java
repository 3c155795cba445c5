/*
 * Groups one nested accessor per stored entity class. Constructing an accessor fetches that
 * class's primary index from the entity store held by the DbManager singleton, so the store must
 * be open before any accessor is created.
 */
package oracle.rat.tfa.db;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Accessors of the store's entities: each holds the primary index of one entity class.
 */
public class DataAccessor {

	public static class BlackoutEntityDA {
		/**
		 * The index is resolved in the field initializer, so every new accessor asks the store for
		 * it again; EventMapEntity.store, for one, creates an accessor on each write.
		 */
		public PrimaryIndex<String, BlackoutEntity> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, BlackoutEntity.class);
	}

	public static class FileEntityDA {
		public PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, FileEntity.class);
	}

	public static class TFAHostDA {
		public PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFAHost.class);
	}

	public static class TFAReceiverDA {
		public PrimaryIndex<String, TFAReceiver> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFAReceiver.class);
	}

	public static class EventMapDA {
		/**
		 * This is the only accessor not keyed by String: events use the composite EventMapKey that
		 * EventMapEntity.store builds.
		 */
		public PrimaryIndex<EventMapKey, EventMapEntity> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
	}

	public static class TFACollectionUploadInfoDA {
		/**
		 * The two upload-info classes have separate indexes, so a record stored through one is not
		 * seen through the other.
		 */
		public PrimaryIndex<String, TFACollectionUploadInfo> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFACollectionUploadInfo.class);
	}

	public static class TFACollectionUploadInfoNewDA {
		public PrimaryIndex<String, TFACollectionUploadInfoNew> pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFACollectionUploadInfoNew.class);
	}
}
