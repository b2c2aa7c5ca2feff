/*
 * Exposes admin endpoints over two collaborators: the protocol plugin manager and the protocol
 * routing service. Two GET endpoints return their status objects as they are. A POST reloads the
 * plugins and then invalidates the routing service, so later routing works from the reloaded set.
 */
package com.solletor.controller;

import com.solletor.protocol.runtime.ProtocolManagerStatus;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.solletor.protocol.runtime.ProtocolRoutingService;
import com.solletor.protocol.runtime.ProtocolRoutingStatus;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/protocols")
public class ProtocolPluginAdminController {

    private final ProtocolPluginManager manager;
    private final ProtocolRoutingService routingService;

    public ProtocolPluginAdminController(ProtocolPluginManager manager, ProtocolRoutingService routingService) {
        this.manager = manager;
        this.routingService = routingService;
    }

    @GetMapping
    public ProtocolManagerStatus status() {
        return manager.status();
    }

    @GetMapping("/routes")
    public ProtocolRoutingStatus routes() {
        return routingService.status();
    }

    @PostMapping("/reload")
    public ResponseEntity<ProtocolManagerStatus> reload() {
        ProtocolManagerStatus status = manager.reload();
        // This runs only after reload returns normally. If reload throws, the routing state is
        // left untouched and the exception propagates out of the handler.
        routingService.invalidate();
        return ResponseEntity.ok(status);
    }
}
