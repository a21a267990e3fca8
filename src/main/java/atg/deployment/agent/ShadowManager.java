package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.event.GSAEventServer;
import atg.beans.DynamicPropertyDescriptor;
import atg.deployment.common.Constants;
import atg.deployment.common.DeploymentException;
import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.manifest.DestinationResolver;
import atg.deployment.manifest.ManifestException;
import atg.naming.NameContext;
import atg.nucleus.Configuration;
import atg.nucleus.Nucleus;
import atg.nucleus.NucleusNameResolver;
import atg.nucleus.ServiceEvent;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.VirtualFileSystem;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Resolves deployment destinations. In mode 11 (in-place staging) it returns shadows bound to the
 * staging data store. The agent-level instance owns mShadowCache. Per-destination instances, built
 * with the private constructor, hold one real/shadow pair and its data source details.
 */
public class ShadowManager
  implements DestinationResolver,Constants
{

  // Class version string

  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/ShadowManager.java#3 $$Change: 1174643 $";

  /**
   * Set only on the agent-level instance. Per-destination instances leave mAgent and mShadowCache
   * null.
   */
  DeploymentAgent mAgent;
  /**
   * Hash of local information to track shadowed GSA repositories.
   */
  HashMap mShadowCache;
  
  GSARepository mRealRepository;
  GSARepository mShadowRepository;
  
  /** SwitchingDataSource instance of the currently switching repository. */
  SwitchingDataSource mSwitchingDataSource;
  
  /** Real local VFS instance to shadow. */
  VirtualFileSystem mRealVFS;
  /** Shadow VFS representing the staging data store. */
  VirtualFileSystem mShadowVFS;
  
  /** Currently available data source. */
  DataSource mActiveDataSource;
  
  /** Name of currently active data source. */
  String mActiveDataSourceName;
  
  /** Data source containing the new content. */
  DataSource mShadowDataSource;
  
  /** Name of data source containing new content. */
  String mShadowDataSourceName;
  
  //-------------------------------------
  // constructors
  
  // hide this
  private ShadowManager()
    {
    }
  
  ShadowManager(DeploymentAgent pAgent)
    {
      mAgent = pAgent;
      mShadowCache = new HashMap(29);
    }



  //_________________________
  // DestinationResolver interface
  //-------------------------

  /**
   * Returns the requested {@link GSARepository} based on the corrent
   * deployment mode.  If the current deployment mode is {@link
   * DeploymentAgent#MODE_IN_PLACE_STAGING} and the repository is using a
   * {@link atg.service.jdbc.SwitchingDataSource}, the return value will
   * be a shadow of the real source.
   *
   * @param pServicePath the absolute Nucleus servicepath of the desired
   * repository.
   * @return the correct repository, or <B>null</B> if the specified
   * service is not resolvable
   * @throws ManifestException if the resolved service is not an instance
   * of <CODE>GSARepository</CODE> or if an error occurs while getting or
   * creating the shadow repository.
   */
  public GSARepository resolveRepository(String pServicePath)
    throws ManifestException
    {
      boolean responsible = mAgent.isResponsibleForDestination("REPOSITORY",pServicePath);
      return resolveRepository(pServicePath,responsible);
    } // resolveRepository

    
  /**
   * Returns the requested {@link GSARepository} based on the corrent
   * deployment mode.  If the current deployment mode is {@link
   * DeploymentAgent#MODE_IN_PLACE_STAGING} and the repository is using a
   * {@link atg.service.jdbc.SwitchingDataSource}, the return value will
   * be a shadow of the real source.
   *
   * @param pServicePath the absolute Nucleus servicepath of the desired
   * repository.
   * @param pIsResponsible indicates whether this agent is responsible for
   * the specified destination.  If false, this method will return
   * <B>null</B>.
   * @return the correct repository (or <B>null</B> if the service
   * cannot be resolved by Nucleus, or this agent is not the responsible
   * agent.
   * @throws ManifestException if the resolved service is not an instance
   * of <CODE>GSARepository</CODE> or if an error occurs while getting or
   * creating the shadow repository.
   */
  public GSARepository resolveRepository(String pServicePath,boolean pIsResponsible)
    throws ManifestException
    {
    try
      {
        // Non-responsible destinations return null before any Nucleus lookup.
        if (!pIsResponsible)
          { return null; }
        
        Nucleus nuke = Nucleus.getGlobalNucleus();
        Object service = nuke.resolveName(pServicePath,true);
        if (service == null)
          {
            if (mAgent.isLoggingWarning())
              mAgent.logWarning(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND,pServicePath));
            return null;
          }
          
        if (!(service instanceof GSARepository))
          {
            String type = service.getClass().getName();
            throw new ManifestException(ResourceUtil.format(RConstants.ESM_REPO_NOT_GSA,pServicePath,type));
          }
        GSARepository r = (GSARepository) service;
        // Any mode other than 11 gets the real repository. Only in-place staging is shadowed.
        if (mAgent.mStatus.getDeploymentMode() != 11)
          { return r; }
  
        return getShadowRepository(r);
      }
    catch (ServiceException se)
      {
        // Failures while creating or resetting the shadow reach the caller as a ManifestException.
        throw new ManifestException(
                  ResourceUtil.format(RConstants.ESM_ERR_CREATING_SHADOW,pServicePath),se);
      }
    } // resolveRepository
    
    
    
  //-------------------------------------------------------------------------
  /**
   * Gets the VFS appropriate for the current deployment mode.  In
   * {@link DeploymentAgent#MODE_IN_PLACE_STAGING}, this returns the staging
   * data store of the switchable VFS.
   *
   * @param pServicePath the absolute Nucleus servicepath of the desired
   * destination.
   * @return the correct VFS, or <B>null</B> if this agent is not responsible
   * or the service cannot be resolved
   * @throws ManifestException if the resolved service is not an instance
   * of <CODE>VirtualFileSystem</CODE>
   */
   public VirtualFileSystem resolveVFS(String pServicePath)
    throws ManifestException
    {
    boolean responsible = mAgent.isResponsibleForDestination("VFS",pServicePath);
    if (!responsible)
      { return null; }
      
    Nucleus nuke = Nucleus.getGlobalNucleus();
    Object service = nuke.resolveName(pServicePath,true);
    if (service == null)
      {
        if (mAgent.isLoggingWarning())
          mAgent.logWarning(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND,pServicePath));
        return null;
      }
    if (!(service instanceof VirtualFileSystem))
      {
        String type = service.getClass().getName();
        throw new ManifestException(ResourceUtil.format(RConstants.ESM_VFS_NOT_VFS,pServicePath,type));
      }
      
    VirtualFileSystem vfs = (VirtualFileSystem)service;
    if (mAgent.mStatus.getDeploymentMode() == 11)
      {
        // in place staging: deploy into the staging data store
        return getShadowVFS(vfs);
      }
      
    return vfs;
    }



  /**
   * Updates inter-repository links between destination repositories.
   * @throws DeploymentException
   */
  public void updateForeignRepositoryReferences()
    throws DeploymentException
    {
    if (mAgent.isLoggingDebug())
      mAgent.logDebug("updating foreign references in shadow repositories");
    try
      {
      // Each per-destination manager sits in the cache under two keys, so the same shadow is
      // updated twice. VFS managers have no shadow repository and are skipped.
      Collection c = mShadowCache.values();
      Iterator i = c.iterator();
      while (i.hasNext())
        {
          ShadowManager sm = (ShadowManager)i.next();
          if (sm.mShadowRepository != null)
            {
              if (mAgent.isLoggingDebug())
                mAgent.logDebug("updating foreign references in shadow repository "+sm.mShadowRepository.getName());
              updateForeignRepositoryReferences(sm.mShadowRepository);
            }
        }
      }
    catch (RepositoryException se)
      { ResourceUtil.exception(se,"FAILED_FOREIGN_REP_REF"); }
    }



  /**
   * Shutdown and clear mappings from real repositories to shadow repositories.
   * @throws DeploymentException
   */
  public void resetShadowDestinations()
    throws DeploymentException
    {
    if (mAgent.isLoggingDebug())
      mAgent.logDebug("resetting shadow destinations");
    try
      {
      Collection c = mShadowCache.values();
      Iterator i = c.iterator();
      while (i.hasNext())
        {
          ShadowManager sm = (ShadowManager)i.next();
          // Both resets are tried on every entry. Each returns false when there is nothing to
          // reset, including the second visit to a manager cached under two keys. Cache entries
          // stay, so a later resolve recreates the shadow from the cached manager.
          if (sm.resetShadowRepository())
            {
              if (mAgent.isLoggingDebug())
                mAgent.logDebug("resetting shadow repository for repository "+sm.mRealRepository.getName());
            }
          if (sm.resetShadowVFS())
            {
              if (mAgent.isLoggingDebug())
                mAgent.logDebug("resetting shadow VFS for VFS "+sm.mRealVFS.getVFSName());
            }
        }
      }
    catch (ServiceException se)
      { ResourceUtil.exception(se,"FAILED_SHADOW_RESET"); }
    }






  /**
   * Returns a {@link GSARepository} representing the staging data source.
   * If this is the first time this repository has been asked for a shadow,
   * a shadow will be created and linked with the real repository.
   * @throws ServiceException
   */
  GSARepository getShadowRepository(GSARepository pRepository)
    throws ServiceException
    {
    // The key matches either the real or the shadow name. On a hit the cached shadow is
    // returned, and a new one is built only once resetShadowDestinations has removed it.
    ShadowManager sm = (ShadowManager)mShadowCache.get(pRepository.getName());
    if (sm != null)
      {
        if (sm.mShadowRepository == null)
        {
          sm.createShadowRepository();
          if (mAgent.isLoggingDebug())
            mAgent.logDebug("created shadow repository "+sm.mShadowRepository.getAbsoluteName()+" for repository "+sm.mRealRepository.getName());
        }
        return sm.mShadowRepository;
      }

    // Only switchable destinations get a manager. Caching it under both names lets either
    // repository find the same pair.
    if (mAgent.isDestinationSwitchable(pRepository))
      {
        sm = createRepositoryShadowManager(pRepository);
        if (mAgent.isLoggingDebug())
          mAgent.logDebug("created shadow repository "+sm.mShadowRepository.getAbsoluteName()+" for repository "+sm.mRealRepository.getName());
        mShadowCache.put(sm.mRealRepository.getName(),sm);
        mShadowCache.put(sm.mShadowRepository.getName(),sm);
        return sm.mShadowRepository;
      }
    else // not switchable
      {
        // in some special cases, we may have actually already switched.
        // if this occurs, return a null to indicate we should not resolve
        // this destination.
        if (mAgent.mStatus.isDeploymentSwitched())
          {
			if (mAgent.isLoggingDebug())
              mAgent.logDebug("post-switch resolve requested for non-switchable repository : "+pRepository.getAbsoluteName());
			return null;
          }
        else
          { return pRepository; }
      }
    }



  /**
   * Returns a VirtualFileSystem representing the staging data source.
   * If this is the first time this VFS has been asked for a shadow,
   * a shadow will be created and linked with the real vfs.
   */
  VirtualFileSystem getShadowVFS(VirtualFileSystem pVFS)
    {
    // VFS entries are keyed by toString(), not by VFS name. Reset and create here just refetch the
    // staging data store.
    ShadowManager sm = (ShadowManager)mShadowCache.get(pVFS.toString());
    if (sm != null)
      {
        sm.resetShadowVFS();
        if (sm.mShadowVFS == null)
        {
          sm.createShadowVFS();
          if (mAgent.isLoggingDebug())
            mAgent.logDebug("created shadow VFS "+sm.mShadowVFS.toString()+" for VFS "+sm.mRealVFS.getVFSName());
        }
        return sm.mShadowVFS;
      }

    if (mAgent.isDestinationSwitchable(pVFS))
      {
        // Cached under both the real and the shadow toString(), like repositories.
        sm = createVFSShadowManager(pVFS);
        if (mAgent.isLoggingDebug())
          mAgent.logDebug("created shadow VFS "+sm.mShadowVFS.toString()+" for VFS "+sm.mRealVFS.getVFSName());
        mShadowCache.put(sm.mRealVFS.toString(),sm);
        mShadowCache.put(sm.mShadowVFS.toString(),sm);
        return sm.mShadowVFS;
      }
    else // not switchable
      {
    	if (mAgent.mStatus.isDeploymentSwitched())
          {
    	        if (mAgent.isLoggingDebug())
    	            mAgent.logDebug("post-switch resolve requested for non-switchable VFS : "+pVFS);
    	        return null;
    	    }
          else
    	     { return pVFS; }
         }
    }



  /**
   * Create a shadow repository for the specified destination.
   *
   * @param pRepository the real repository that is a candidate for
   * shadowing.
   * @return the new ShadowManager
   * @throws ServiceException
   */
   ShadowManager createRepositoryShadowManager(GSARepository pRepository)
    throws ServiceException
    {
    // Built with the private constructor, so the new manager has no agent and no cache of its own.
    ShadowManager sm = new ShadowManager();
    sm.mRealRepository = pRepository;
    // Throws before anything is cached if the repository's data source is not a two-entry
    // SwitchingDataSource.
    sm.createShadowRepository();
    return sm;
    }



  /**
   * Create a shadow VFS for the specified destination.
   *
   * @param pVFS the real VFS that is a candidate for
   * shadowing.
   * @return the new ShadowManager
   */
   ShadowManager createVFSShadowManager(VirtualFileSystem pVFS)
    {
    ShadowManager sm = new ShadowManager();
    sm.mRealVFS = pVFS;
    sm.createShadowVFS();
    return sm;
    }




  /**
   * Updates any foreign repository references made by items within the
   * target itemdescriptors.
   * @throws RepositoryException
   * @throws DeploymentException
   */
  void updateForeignRepositoryReferences(GSARepository pRepository)
    throws RepositoryException,DeploymentException
    {
    // Visits every property of every item descriptor in the shadow repository.
    String[] names = pRepository.getItemDescriptorNames();
    for (int i = 0; i < names.length; i++)
      {
      RepositoryItemDescriptor itemDescriptor = 
          pRepository.getItemDescriptor(names[i]);
      DynamicPropertyDescriptor[] props = itemDescriptor.getPropertyDescriptors();
      for (int j = 0; j < props.length; j++)
        {
        DynamicPropertyDescriptor dpd = props[j];
        updateForeignRepositoryReferences(dpd,pRepository);
        } // for each property
      } // for each itemDescriptor
    }



  void updateForeignRepositoryReferences(DynamicPropertyDescriptor pPropertyDescriptor,GSARepository pRepository)
    throws RepositoryException,DeploymentException
    {
      RepositoryPropertyDescriptor rpd = null;
      // Only repository properties carry item descriptor links. Both the property's item type and
      // its component type, for collection elements, are retargeted.
      if (pPropertyDescriptor instanceof RepositoryPropertyDescriptor)
        {
          rpd = (RepositoryPropertyDescriptor)pPropertyDescriptor;
          RepositoryItemDescriptor itemDescriptor = rpd.getPropertyItemDescriptor();
          if (itemDescriptor != null)
            {
              RepositoryItemDescriptor shadow = shadowForeignItemDescriptor(itemDescriptor,pRepository);
              if (shadow != null)
                { rpd.setPropertyItemDescriptor(shadow); }
            }
            
          itemDescriptor = rpd.getComponentItemDescriptor();
          if (itemDescriptor != null)
            {
              RepositoryItemDescriptor shadow = shadowForeignItemDescriptor(itemDescriptor,pRepository);
              if (shadow != null)
                { rpd.setComponentItemDescriptor(shadow); }
            }
        }
    } // updateForeignRepositoryReferences


  /**
   * Determines whether the given item descriptor needs to be changed
   * to reference a foreign repository.
   * @return the new shadow item descriptor (if one is found), or <B>NULL</B>
   * if no shadow is needed.
   * @throws RepositoryException
   * @throws DeploymentException
   */
  RepositoryItemDescriptor shadowForeignItemDescriptor
  (
  RepositoryItemDescriptor pDescriptor
  ,GSARepository pRepository
  )
  throws RepositoryException,DeploymentException
    {
    Repository repo = pDescriptor.getRepository();
    // References within the same repository are left alone. So is a foreign GSA repository with no
    // shadow in the cache, which keeps pointing at the real repository.
    if (repo.equals(pRepository))
      { return null; }
    else if (repo instanceof GSARepository)
      {
      GSARepository gsa = (GSARepository)repo;
      // Looked up by the foreign repository's name, which matches the real-name key stored by
      // getShadowRepository.
      ShadowManager sm = (ShadowManager)mShadowCache.get(gsa.getName());
      Repository shadowRepo = (sm == null) ? null : sm.mShadowRepository;
      if (shadowRepo == null)
        { return null; }
      String name = pDescriptor.getItemDescriptorName();
      return shadowRepo.getItemDescriptor(name);
      }
    return null;
    }



  /**
   * Create a shadow of the specified repository, configured with the staging
   * data source.
   */
  void createShadowRepository()
    throws ServiceException
    {
    // Must run first because it sets mShadowDataSource used below. It throws before any shadow is
    // created or bound.
    extractSwitchingDataSourceInfo();
    
    NameContext mainContext = mRealRepository.getNameContext();
    // The shadow is bound beside the real repository under a suffixed name. For example, "Catalog"
    // becomes "Catalog-shadow".
    String name = mRealRepository.getName() + "-shadow";
    Nucleus nuke = mRealRepository.getNucleus();
    
    Configuration config = mRealRepository.getServiceConfiguration();
    NucleusNameResolver nameResolver = new NucleusNameResolver(nuke,mainContext,true);
    // Built from the real repository's own configuration. The staging data source and the
    // cache-switch setting are applied after configureService, so the configured values do not
    // override them.
    mShadowRepository = (GSARepository)config.createNewInstance(mRealRepository);
    config.configureService(mShadowRepository,nameResolver,mRealRepository);
    mShadowRepository.setCacheSwitchHot(false);
    mShadowRepository.setDataSource(mShadowDataSource);
    // Bound into the name context before startService runs.
    mainContext.putElement(name,mShadowRepository);
    
    ServiceEvent startEvent =
      new ServiceEvent(mRealRepository,mShadowRepository,nuke,config);   
    mShadowRepository.startService(startEvent);
    }
    
    
    
  void createShadowVFS()
    {
    // Throws ClassCastException for any VFS that is not a SwitchableLocalFileSystem. getShadowVFS
    // reaches here only for switchable destinations.
    SwitchableLocalFileSystem svfs = (SwitchableLocalFileSystem)mRealVFS;
    mShadowVFS = (VirtualFileSystem)svfs.getStagingDataStore();
    }



  /**
   * Stop and remove the shadow repository for the specified destination.
   */
  boolean resetShadowRepository()
    throws ServiceException
    {
    if (mShadowRepository == null)
      { return false; }
    
    // The order is stop, detach from the event server, unbind, then clear. Unbinding reads the
    // shadow's name, so it must come before the field is nulled.
    mShadowRepository.stopService();
    
    GSAEventServer eventServer = mShadowRepository.getEventServer();
    if (eventServer != null)
      { eventServer.removeEventListener(mShadowRepository); }
    
    NameContext context = mRealRepository.getNameContext();
    context.removeElement(mShadowRepository.getName());
    mShadowRepository = null;
    return true;
    }
    
    
  boolean resetShadowVFS()
    {
    if (mShadowVFS == null)
      { return false; }
    // The VFS shadow is only a reference to the staging store, so there is nothing to stop or
    // unbind.
    mShadowVFS = null;
    return true;
    }



  /**
   * Extracts information from the {@link SwitchingDataSource} used by the
   * real repository source.  This can be used to create a shadow repository
   * pointing to the staging data source.
   */
  void extractSwitchingDataSourceInfo()
    throws ServiceException
    {
    
    DataSource ds = mRealRepository.getDataSource();
    
    if (ds instanceof SwitchingDataSource)
      { mSwitchingDataSource = (SwitchingDataSource)ds; }
    else
      {
        String name = mRealRepository.getAbsoluteName();
        throw new ServiceException(ResourceUtil.format(RConstants.ESM_DS_NOT_SDS,name));
      }
        
    ServiceMap map = mSwitchingDataSource.getDataSources();
    // Exactly two data sources are required, one live and one staging. One or three entries both
    // fail.
    if (map.size() != 2)
      {
      String name = mSwitchingDataSource.getAbsoluteName();
      String msg = ResourceUtil.format(RConstants.ESM_SDS_NOT_TWO,name,map);
      throw new ServiceException(msg);
      }
      
    Iterator iter = map.entrySet().iterator();
    
    Map.Entry e1 = (Map.Entry)iter.next();
    Map.Entry e2 = (Map.Entry)iter.next();
    
    // Identity comparison against the current data source. The matching entry is treated as active
    // and the other as the shadow. If neither matches, e1 is taken as the shadow.
    if (e1.getValue() == mSwitchingDataSource.getCurrentDataSource())
      {
      mActiveDataSourceName = (String)e1.getKey();
      mActiveDataSource = (DataSource)e1.getValue();
      mShadowDataSourceName = (String)e2.getKey();
      mShadowDataSource = (DataSource)e2.getValue();
      }
    else
      {
      mShadowDataSourceName = (String)e1.getKey();
      mShadowDataSource = (DataSource)e1.getValue();
      mActiveDataSourceName = (String)e2.getKey();
      mActiveDataSource = (DataSource)e2.getValue();
      }
      
    }
}
