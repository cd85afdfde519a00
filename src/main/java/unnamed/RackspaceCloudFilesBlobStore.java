/*
 * Connects to Rackspace Cloud Files through the jclouds OpenStack Swift API, then fetches objects
 * and reads or updates container and object metadata. configure must run before connect: it loads
 * the properties text once and sets the provider, and both createContext and the region lookup
 * read that provider. connect builds a region-scoped context and blob store, which the data
 * operations then use. getBlob, getContainerMetadata and both metadata updates share one pattern:
 * they call onAction(true), derive the container name and object key from the path, report
 * progress, and pass any exception to handleError. The metadata methods also reach the region's
 * Swift API through context.unwrapApi.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.blobstore.RegionScopedBlobStoreContext;
import org.jclouds.openstack.swift.v1.domain.Container;
import org.jclouds.openstack.swift.v1.features.ContainerApi;
import org.jclouds.openstack.swift.v1.features.ObjectApi;

public final class RackspaceCloudFilesBlobStore extends BaseBlobStore {
	/**
	 * Stays null until the first configure; that null check gates loading, so later configure
	 * calls keep the first properties and provider.
	 */
	private Properties properties = null;
	
	public RackspaceCloudFilesBlobStore() {
		super("rackspace-cloudfiles-us");
	}
	
	@Override
	public final void configure(ServerInfo _serverInfo)
			throws IOException, ListingException {
		super.configure(_serverInfo);
		
		if (properties == null) {
			properties = new Properties();
			
			try {
				// If the text fails to parse, the warning is logged and the properties stay empty,
				// so every getSetting lookup falls back to its built-in default or null.
				properties.load(new StringReader(serverInfo.propertiesText));
			} catch (IOException e) {
				logger.warn("Failed to load property for SWIFT", e);
			}
			
			// Must be assigned before any "jclouds.region" lookup, because that branch of
			// getSetting calls provider.equals.
			provider = getSetting("provider");
		}
	}

	/**
	 * Only "provider" and "jclouds.region" have defaults; any other name returns the raw property
	 * or null. An explicit property always wins, and otherwise the region follows the provider.
	 * For example, provider "rackspace-cloudfiles-uk" with no jclouds.region property gives "LON".
	 */
	private String getSetting(String name) {
		if ("provider".equals(name))
			return properties.getProperty("provider", "rackspace-cloudfiles-us");
		
		if ("jclouds.region".equals(name)) {
			// Any provider other than the two names below keeps this "IAD" default.
			String region = "IAD";
			// US region
			if (provider.equals("rackspace-cloudfiles-us")) {
				region = "IAD";
			// UK region
			} else if (provider.equals("rackspace-cloudfiles-uk")) {
				region = "LON";
			} 
			return properties.getProperty("jclouds.region", region);
		}
		
		return properties.getProperty(name);
	}
	
	@Override
	protected final BlobStoreContext createContext(String identity, String credential) {
		// The provider string selects the jclouds provider. buildView asks for a
		// RegionScopedBlobStoreContext because connect casts to that type to get a store for a
		// single region.
		return ContextBuilder
				.newBuilder(provider)
				.credentials(identity, credential)
				.buildView(RegionScopedBlobStoreContext.class);
	}
	
	@Override
	public final void connect() throws IOException, ListingException {
		super.onAction(false);
		
		String identity = serverInfo.getIdentity();
		String credential = serverInfo.getCredential();
		
		try {
			context = createContext(identity, credential);
			// The cast depends on createContext returning the region-scoped view; the resulting
			// blobStore is bound to the region that getSetting resolves.
			blobStore = ((RegionScopedBlobStoreContext) context).getBlobStore(getSetting("jclouds.region"));
			
			// Runs right after the store is bound. Any exception from these three steps, including
			// container creation, becomes a ListingException that carries only the original
			// message.
			createContainer("/");
		} catch (Exception e) {
			throw new ListingException(e.getMessage());
		}
	}
	
	@Override
	public final BlobEntry getBlob(String blobPath) throws IOException,
			ListingException {
		super.onAction(true);
		
		try {
			// Step 1: prepare the container name and the object key
			String actualContainerName = toContainerName(blobPath);
			// The object key is derived from the container-name string, not from the raw path; a
			// null key means the path names no object.
			String blobKey = getObjectKey(actualContainerName);
			
			super.report("GET object: " + actualContainerName, true);
			
			// Step 2: fetch the object with its content
			Blob blob = blobKey == null ? null : blobStore.getBlob(getContainerId(actualContainerName), blobKey);
			// A missing key and a missing object both end here, and the FileNotFoundException
			// reaches handleError like any other failure.
			if (blob == null) {
				throw new FileNotFoundException("No such object: " + blobPath);
			}
			
			super.report("Succeeded", false);
			
			// Step 3: return the object
			return new BlobEntry(blob);
		} catch (Exception e) {
			super.handleError(e);
		}
		
		// Reached only when handleError returns without throwing.
		return null;
	}
	
	@SuppressWarnings("unused")
	@Override
	public final StorageMetadata getContainerMetadata(String blobPath) throws ListingException, IOException {
		super.onAction(true);
		
		try {
			// Step 1: prepare the container name
			String actualContainerName = toContainerName(blobPath);
			String containerId = getContainerId(actualContainerName);
			
			super.report("GET container metadata: " + containerId, true);
			
			// Step 2: check whether the returned container id is valid
			Preconditions.checkArgument(containerId != null && this.isAvailable(containerId),
					"Container is not available");
			
			// Step 3: obtain Swift API
			SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
			
			// Step 4: obtain Swift Container API
			ContainerApi containerApi = swiftApi.getContainerApi(getSetting("jclouds.region"));
			
			// Step 5: fetch the container
			Container ctnr = containerApi.get(containerId);
			
			StorageType type = StorageType.CONTAINER;
			// The location is region-scoped and uses the container name as its id; its metadata
			// comes from MetadataUtils.toUserMetadata applied to the container's metadata.
			LocationImpl location = new LocationImpl(LocationScope.REGION,
					ctnr.getName(), "", null, new ArrayList<String>(),
					MetadataUtils.toUserMetadata(ctnr.getMetadata()));
			// The container name fills several string fields and the URI. URI.create throws on a
			// name that isn't valid URI syntax, such as one containing a space, and that failure
			// also goes to handleError.
			StorageMetadata metadata = new StorageMetadataImpl(
					type, ctnr.getName(), ctnr.getName(), location, 
					URI.create(ctnr.getName()), ctnr.getName(), null, null,
					ctnr.getMetadata(), null);
			
			super.report("Succeeded", false);
			
			// Step 6: return the container metadata
			return metadata;
		} catch (Exception e) {
			super.handleError(e);
		}
		
		return null;
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	public final void updateObjectMetadata(String blobPath, StorageMetadata metadata) throws IOException, ListingException {
		super.onAction(true);
		
		try {
			// Step 1: prepare the container name
			String actualContainerName = toContainerName(blobPath);
			
			super.report("UPDATE Metadata: " + actualContainerName, true);
			
			String containerId = getContainerId(actualContainerName);
			
			// Step 2: check whether the returned container id is valid
			Preconditions.checkArgument(containerId != null, "Container is not available");
			
			// Step 3:
			String blobKey = getObjectKey(actualContainerName);
			Preconditions.checkArgument(blobKey != null, "Object key is not available");
			
			// Step 4: obtain Swift API
			SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
			
			// Step 5: obtain Swift Object API
			ObjectApi objectApi = swiftApi.getObjectApi(getSetting("jclouds.region"), containerId);
			
			// Step 6: update the object metadata
			objectApi.updateMetadata(blobKey, metadata.getUserMetadata());
			
			super.report("Succeeded", false);
		} catch (Exception e) {
			super.handleError(e);
		}
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	public final void updateContainerMetadata(String blobPath, StorageMetadata metadata) throws ListingException, IOException {
		super.onAction(true);
		
		try {
			// Step 1: prepare the container name
			String actualContainerName = toContainerName(blobPath);
			
			super.report("UPDATE Metadata: " + actualContainerName, true);
			
			String containerId = getContainerId(actualContainerName);
			
			// Step 2: check whether the returned container id is valid
			Preconditions.checkArgument(containerId != null, "Container is not available");
			
			// Step 3:
			String blobKey = getObjectKey(actualContainerName);
			// The reverse of updateObjectMetadata: the path must name a container alone, so a path
			// that yields an object key fails with "Object key should be empty".
			Preconditions.checkArgument(blobKey == null, "Object key should be empty");
			
			// Step 4: obtain Swift API
			SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
			
			// Step 5: obtain Swift Container API
			ContainerApi containerApi = swiftApi.getContainerApi(getSetting("jclouds.region"));
			
			// Runs before getUserMetadata is read below, so whatever it does to metadata is
			// reflected in what gets sent.
			prepareMetadata(metadata);
			
			// Step 6: update the container metadata
			containerApi.updateMetadata(containerId, metadata.getUserMetadata());
			
			super.report("Succeeded", false);
		} catch (Exception e) {
			super.handleError(e);
		}
	}
}
