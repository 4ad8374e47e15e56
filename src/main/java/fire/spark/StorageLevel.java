/*
 * Storage level names, each with its lowercase constant name, so MEMORY_AND_DISK has getName()
 * "memory_and_disk".
 */
package fire.spark;

public enum StorageLevel {
	NONE, DISK_ONLY, DISK_ONLY_2,

	MEMORY_ONLY, MEMORY_ONLY_2, MEMORY_ONLY_SER, MEMORY_ONLY_SER_2,

	MEMORY_AND_DISK, MEMORY_AND_DISK_2, MEMORY_AND_DISK_SER,
	MEMORY_AND_DISK_SER_2,

	OFF_HEAP, DEFAULT;

	private String name;

	private StorageLevel() {
		name = this.name().toLowerCase();
	}

	public String getName() {
		return name;
	}

}
