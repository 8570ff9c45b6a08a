// Signs in through /pms/user/login and shows the signed-in user from /pms/user/status.
function login(form) {
	fetch('/pms/user/login', {method: 'POST', headers: {'Content-Type': 'application/json'},
		body: JSON.stringify({username: form.username.value, password: form.password.value})})
		.then(r => r.ok ? fetch('/pms/user/status', {headers: {'X-XSRF-Header': r.headers.get('X-XSRF-Header')}}) : r)
		.then(r => r.text())
		.then(t => document.getElementById('out').textContent = t);
	return false;
}
