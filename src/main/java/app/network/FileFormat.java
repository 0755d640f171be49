/*
 * Lists the supported file types with their file-name extensions, which toString also returns.
 */
package app.network;

public enum FileFormat {
  JSON(".json"), ZIP(".zip"), GZIP(".gz");

  public final String extension;

  FileFormat(String extension) {
    this.extension = extension;
  }

  @Override
  public final String toString() {
    return extension;
  }
}
