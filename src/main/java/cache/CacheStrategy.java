package cache;

/** Represents the strategy for caching transformed or untransformed resource class data. */
public abstract class CacheStrategy {

  /** Returns {@code true} if source data is cached. */
  public abstract boolean cachesData();

  /**
   * Returns {@code true} if the decoded and transformed resource should be cached.
   *
   * @param isFromAlternateCacheKey whether the resource comes from an alternate cache key.
   * @param dataSource The source from which the data was obtained.
   * @param encodedStrategy The encode strategy of the resource.
   */
  public abstract boolean cachesTransformed(
      boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy);

  /**
   * Returns {@code true} if data from the given source should be cached.
   *
   * @param dataSource The source from which the data was obtained.
   */
  public abstract boolean cachesDataFrom(p1.a_2 dataSource);

  /** Returns {@code true} if the resource is cached. */
  public abstract boolean cachesResource();

  /**
   * Caches remote data, and resources not obtained from the resource disk cache or memory cache.
   */
  public static final CacheStrategy ALL =
      new CacheStrategy() {

        @Override
        public boolean cachesData() {
          return true;
        }

        @Override
        public boolean cachesResource() {
          return true;
        }

        @Override
        public boolean cachesDataFrom(p1.a_2 dataSource) {
          return dataSource == p1.a_2.REMOTE;
        }

        @Override
        public boolean cachesTransformed(
            boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy) {
          return dataSource != p1.a_2.RESOURCE_DISK_CACHE
              && dataSource != p1.a_2.MEMORY_CACHE;
        }
      };

  /** Caches nothing. */
  public static final CacheStrategy NONE =
      new CacheStrategy() {
        @Override
        public boolean cachesData() {
          return false;
        }

        @Override
        public boolean cachesResource() {
          return false;
        }

        @Override
        public boolean cachesDataFrom(p1.a_2 dataSource) {
          return false;
        }

        @Override
        public boolean cachesTransformed(
            boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy) {
          return false;
        }
      };

  /** Caches the original data and not the processed data. */
  public static final CacheStrategy DATA =
      new CacheStrategy() {
        @Override
        public boolean cachesData() {
          return true;
        }

        @Override
        public boolean cachesResource() {
          return false;
        }

        @Override
        public boolean cachesDataFrom(p1.a_2 dataSource) {
          return dataSource != p1.a_2.DATA_DISK_CACHE
              && dataSource != p1.a_2.MEMORY_CACHE;
        }

        @Override
        public boolean cachesTransformed(
            boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy) {
          return false;
        }
      };

  /** Caches the data after it has been decoded and fully transformed. */
  public static final CacheStrategy RESOURCE =
      new CacheStrategy() {
        @Override
        public boolean cachesData() {
          return false;
        }

        @Override
        public boolean cachesResource() {
          return true;
        }

        @Override
        public boolean cachesDataFrom(p1.a_2 dataSource) {
          return false;
        }

        @Override
        public boolean cachesTransformed(
            boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy) {
          return dataSource != p1.a_2.RESOURCE_DISK_CACHE
              && dataSource != p1.a_2.MEMORY_CACHE;
        }
      };

  /**
   * Caches remote data, and transformed resources that come from local data or, under an
   * alternate cache key, from the data disk cache.
   */
  public static final CacheStrategy AUTOMATIC =
      new CacheStrategy() {

        @Override
        public boolean cachesData() {
          return true;
        }

        @Override
        public boolean cachesResource() {
          return true;
        }

        @Override
        public boolean cachesDataFrom(p1.a_2 dataSource) {
          return dataSource == p1.a_2.REMOTE;
        }

        @Override
        public boolean cachesTransformed(
            boolean isFromAlternateCacheKey, p1.a_2 dataSource, p1.c_2 encodedStrategy) {
          return ((isFromAlternateCacheKey && dataSource == p1.a_2.DATA_DISK_CACHE)
                  || dataSource == p1.a_2.LOCAL)
              && encodedStrategy
                  == p1.c_2.TRANSFORMED;
        }
      };
}
