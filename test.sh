#!/usr/bin/env bash
# Builds the library and runs its tests against two etcd servers on loopback: a plain one on
# 127.0.0.1:2379, and one on 127.0.0.1:2381 with TLS, client certificates and password auth.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v etcd >/dev/null || ! command -v etcdctl >/dev/null; then
    apt-get update
    apt-get install -y etcd-server etcd-client
fi
if [[ $(uname -m) == aarch64 || $(uname -m) == arm64 ]]; then
    export ETCD_UNSUPPORTED_ARCH=arm64
fi

tls=target/etcd-tls
mkdir -p "$tls"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=test-ca \
    -keyout "$tls/ca.key" -out "$tls/ca.pem" 2>/dev/null
for name in server client; do
    openssl req -newkey rsa:2048 -nodes -subj "/CN=$name" \
        -keyout "$tls/$name.key" -out "$tls/$name.csr" 2>/dev/null
    printf 'subjectAltName=IP:127.0.0.1\nextendedKeyUsage=serverAuth,clientAuth\n' > "$tls/$name.ext"
    openssl x509 -req -in "$tls/$name.csr" -CA "$tls/ca.pem" -CAkey "$tls/ca.key" -CAcreateserial \
        -days 2 -extfile "$tls/$name.ext" -out "$tls/$name.pem" 2>/dev/null
done

plain_dir=$(mktemp -d)
secure_dir=$(mktemp -d)
pids=()
stop() {
    kill "${pids[@]}" 2>/dev/null || true
    wait "${pids[@]}" 2>/dev/null || true
    rm -rf "$plain_dir" "$secure_dir"
}
trap stop EXIT

etcd --name plain --data-dir "$plain_dir" \
    --listen-client-urls http://127.0.0.1:2379 --advertise-client-urls http://127.0.0.1:2379 \
    --listen-peer-urls http://127.0.0.1:2380 --initial-advertise-peer-urls http://127.0.0.1:2380 \
    --initial-cluster plain=http://127.0.0.1:2380 > target/etcd-plain.log 2>&1 &
pids+=($!)
etcd --name secure --data-dir "$secure_dir" \
    --listen-client-urls https://127.0.0.1:2381 --advertise-client-urls https://127.0.0.1:2381 \
    --listen-peer-urls http://127.0.0.1:2382 --initial-advertise-peer-urls http://127.0.0.1:2382 \
    --initial-cluster secure=http://127.0.0.1:2382 \
    --cert-file "$tls/server.pem" --key-file "$tls/server.key" \
    --trusted-ca-file "$tls/ca.pem" --client-cert-auth > target/etcd-secure.log 2>&1 &
pids+=($!)

export ETCDCTL_API=3
secure=(etcdctl --endpoints https://127.0.0.1:2381 --cacert "$tls/ca.pem" --cert "$tls/client.pem" --key "$tls/client.key")
for _ in $(seq 60); do
    if etcdctl --endpoints http://127.0.0.1:2379 endpoint health >/dev/null 2>&1 \
        && "${secure[@]}" endpoint health >/dev/null 2>&1; then
        break
    fi
    sleep 0.5
done
etcdctl --endpoints http://127.0.0.1:2379 endpoint health
"${secure[@]}" endpoint health
"${secure[@]}" user add root:etcd-test-password
"${secure[@]}" role add root
"${secure[@]}" user grant-role root root
"${secure[@]}" put cells.secure.tenants.t1.system.shared.jfrogUrl http://t1.example
"${secure[@]}" auth enable

mvn -B test
