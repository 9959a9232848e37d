/*
 * Two callbacks for a service request, each handed the ServiceResponse.
 */
package com.synomex.delegate;

import com.synomex.restrequest.ServiceResponse;

/**
 * Result of a ServiceRequest.
 */
public interface IManagerCallBack {

    void onSuccess(ServiceResponse result);

    void onFailure(ServiceResponse result);
}
