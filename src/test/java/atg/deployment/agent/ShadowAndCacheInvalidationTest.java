package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.adapter.gsa.SelectiveCacheInvalidationSwitchingDataSource;
import atg.deployment.manifest.ManifestException;
import atg.repository.PropertiesChangedEvent;
import atg.repository.RepositoryPropertyDescriptor;
import atg.vfs.LocalFileSystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * Shadow destinations in switch mode, and selective cache invalidation.
 */
class ShadowAndCacheInvalidationTest extends StartedAgentTest
{
  RepositoryPropertyDescriptor articles(GSARepository pRepository) throws Exception
  {
    return (RepositoryPropertyDescriptor)pRepository.getItemDescriptor("product").getPropertyDescriptors()[1];
  }

  @Test
  void switchModeResolvesShadowsOnTheStagingStores() throws Exception
  {
    h.send(201);
    h.send(301);
    ShadowManager shadows = h.agent().mShadows;
    // The shadow is a new repository bound under the path plus "-shadow", so a later lookup
    // through the component registry finds this same object.
    GSARepository catalog = shadows.resolveRepository("/sample/ProductCatalog");
    assertEquals("/sample/ProductCatalog-shadow", catalog.getAbsoluteName());
    assertSame(catalog, h.mNucleus.resolveName("/sample/ProductCatalog-shadow", false));
    // The shadow runs on DataSourceB, the store that the configuration marks as staging.
    assertSame(h.resolve("/sample/DataSourceB"), catalog.getDataSource());
    assertFalse(catalog.isCacheSwitchHot());
    // the many entries that name a repository all get its one shadow
    assertSame(catalog, shadows.resolveRepository("/sample/ProductCatalog"));
    assertSame(catalog, h.mNucleus.resolveName("/sample/ProductCatalog-shadow", false));
    // The file system resolves to a local one rooted at sample/content/b under the data directory,
    // rather than to the configured component.
    LocalFileSystem files = (LocalFileSystem)shadows.resolveVFS("/sample/ContentFileSystem");
    assertEquals(mDir.resolve("sample/content/b").toFile(), files.getLocalRoot());
    // a repository on a data source that is not switched is its own destination
    assertSame(h.resolve("/test/PlainRepository"), shadows.resolveRepository("/test/PlainRepository"));
    // A component that resolves but is not a GSA repository fails with a `ManifestException`
    // instead of giving null.
    ManifestException notGsa = assertThrows(ManifestException.class, () -> shadows.resolveRepository("/sample/CacheWarmingService"));
    assertTrue(notGsa.getMessage().contains("not a GSA repository"));

    GSARepository content = shadows.resolveRepository("/sample/ContentRepository");
    // Before the update, the catalog shadow's collection property still points at the real content
    // repository.
    assertSame(h.resolve("/sample/ContentRepository"), articles(catalog).getComponentItemDescriptor().getRepository());
    shadows.updateForeignRepositoryReferences();
    assertSame(content, articles(catalog).getComponentItemDescriptor().getRepository());
    // The single reference whose target is the catalog itself already points at the shadow.
    RepositoryPropertyDescriptor category = (RepositoryPropertyDescriptor)catalog.getItemDescriptor("product").getPropertyDescriptors()[0];
    assertSame(catalog, category.getPropertyItemDescriptor().getRepository());

    // Resetting unbinds every shadow from the registry, both the catalog and the content one.
    shadows.resetShadowDestinations();
    assertNull(h.mNucleus.resolveName("/sample/ProductCatalog-shadow", false));
    assertNull(h.mNucleus.resolveName("/sample/ContentRepository-shadow", false));
  }

  @Test
  void onlineModeAndOtherResponsibilitiesResolveNoShadow() throws Exception
  {
    h.send(201);
    // Sends the 301 command with mode 10 and only VFS as principal.
    h.send(301, "DPLY_CMD_MODE", 10, "DPLY_CMD_PRINCIPAL", new String[]{"VFS"});
    ShadowManager shadows = h.agent().mShadows;
    // Under these options no repository shadow is made and the result is null; passing true gives
    // back the configured component.
    assertNull(shadows.resolveRepository("/sample/ProductCatalog"));
    assertSame(h.resolve("/sample/ProductCatalog"), shadows.resolveRepository("/sample/ProductCatalog", true));
    assertSame(h.resolve("/sample/ContentFileSystem"), shadows.resolveVFS("/sample/ContentFileSystem"));
  }

  @Test
  void changedItemsTravelToTheSelectiveSwitchable() throws Exception
  {
    GSARepository catalog = (GSARepository)h.resolve("/sample/ProductCatalog");
    ShadowRepositoryPropertiesChangedListener listener = new ShadowRepositoryPropertiesChangedListener(catalog, "/sample/ProductCatalog");
    // Collects ids into one set per item descriptor, so sending p1 twice leaves a single entry.
    listener.propertiesChanged(new PropertiesChangedEvent("product", "p1"));
    listener.propertiesChanged(new PropertiesChangedEvent("product", "p1"));
    listener.propertiesChanged(new PropertiesChangedEvent("category", "c1"));
    SelectiveCacheInvalidationEvent event = listener.getSCIEvent();
    Map<String,Set<String>> expected = new HashMap<String,Set<String>>();
    expected.put("product", new HashSet<String>(Arrays.asList("p1")));
    expected.put("category", new HashSet<String>(Arrays.asList("c1")));
    assertEquals(expected, event.getItemDescriptorToIdsMap());
    assertEquals("/sample/ProductCatalog", event.getRepositoryPath());
    // the first change of a descriptor that another thread delivers between the lookup and the store of its set
    ShadowRepositoryPropertiesChangedListener racing = new ShadowRepositoryPropertiesChangedListener(catalog, "/sample/ProductCatalog");
    // The map's first `get` runs a nested change for p2 before the outer call for p1 can store its
    // new set. `mRaced` stops the nested call from racing again. The assertion then demands that
    // neither id is lost.
    racing.setItemDescriptorToIdsMap(new ConcurrentHashMap<String,Set<String>>()
    {
      boolean mRaced;
      public Set<String> get(Object pKey)
      {
        Set<String> set = super.get(pKey);
        if (!mRaced)
        {
          mRaced = true;
          racing.propertiesChanged(new PropertiesChangedEvent("product", "p2"));
        }
        return set;
      }
    });
    racing.propertiesChanged(new PropertiesChangedEvent("product", "p1"));
    assertEquals(new HashSet<String>(Arrays.asList("p1", "p2")), racing.getItemDescriptorToIdsMap().get("product"));

    SelectiveCacheInvalidationSwitchingDataSource sci =
      (SelectiveCacheInvalidationSwitchingDataSource)h.resolve("/sample/SCISwitchingDataSource");
    h.send(201);
    h.send(301);
    // The bare event names no items and is dropped, so one event reaches the data source, with the
    // warming service attached.
    h.prepareSwitch("DPLY_CMD_SCIEVENTS", new SelectiveCacheInvalidationEvent[]{event, new SelectiveCacheInvalidationEvent()});
    assertEquals(1, sci.getEvents().length);
    assertEquals(expected, sci.getEvents()[0].getItemDescriptorToIdsMap());
    assertSame(h.resolve("/sample/CacheWarmingService"), sci.getEvents()[0].getCacheWarmingService());
    // a later prepare switch of the deployment that hands in none gets the ones kept
    assertEquals(802, h.prepareSwitch().getState());
    assertEquals(expected, sci.getEvents()[0].getItemDescriptorToIdsMap());
    // events that name no items are dropped; one bare event still carries the warming service
    h.prepareSwitch("DPLY_CMD_SCIEVENTS", new SelectiveCacheInvalidationEvent[]{new SelectiveCacheInvalidationEvent()});
    assertNull(sci.getEvents()[0].getItemDescriptorToIdsMap());
    assertNotNull(sci.getEvents()[0].getCacheWarmingService());
  }
}
